/*
 * Read model for persons, linked through Person's @Relation. Id, name and age come from the row,
 * and greeting comes only from the inject hook.
 */
package com.ly.mybatis.mapperservice.example;

public class PersonVo {

    private Long id;
    private String name;
    private Integer age;
    /**
     * Filled by PersonInterceptor.injectGreeting, not stored.
     */
    private String greeting;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    @Override
    public String toString() {
        // Gives e.g. Ann 30 "Hello, Ann", dropping the quoted part when greeting is null; tests
        // compare against this text.
        return name + " " + age + (greeting == null ? "" : " \"" + greeting + "\"");
    }
}
