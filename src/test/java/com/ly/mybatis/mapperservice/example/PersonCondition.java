/*
 * Query form for persons, linked through Person's @Relation. In the tests it filters by the ages
 * list and can switch off the greeting hook.
 */
package com.ly.mybatis.mapperservice.example;

import java.util.List;

public class PersonCondition {

    private String name;
    /**
     * Matches persons whose age is in the list.
     */
    private List<Integer> ages;
    /**
     * False turns PersonInterceptor.injectGreeting off.
     */
    private Boolean injectGreeting;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An empty list matches no rows instead of all rows, as listQueriesAndTheirHooks checks.
     */
    public List<Integer> getAges() {
        return ages;
    }

    public void setAges(List<Integer> ages) {
        this.ages = ages;
    }

    public Boolean getInjectGreeting() {
        return injectGreeting;
    }

    public void setInjectGreeting(Boolean injectGreeting) {
        this.injectGreeting = injectGreeting;
    }
}
