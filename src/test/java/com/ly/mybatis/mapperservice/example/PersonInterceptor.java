/*
 * Spring bean whose public methods the @Interceptor scan matches by name. beforeInsert and
 * postInsert wrap inserts, beforeDelete runs ahead of deletes, and injectGreeting fills vo lists
 * after reads. The log list persists across calls for the bean's life, so tests clear it before
 * each case.
 */
package com.ly.mybatis.mapperservice.example;

import com.ly.mybatis.mapperservice.annotation.Interceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Hooks for Person writes and reads, found by their names.
 */
@Component
@Interceptor(Person.class)
public class PersonInterceptor {

    /**
     * What the post-insert and before-delete hooks saw.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Gets both the form and the entity built from it. Setting the age on the entity is what
     * reaches the row: a null form age becomes 18.
     */
    public void beforeInsert(PersonForm form, Person person) {
        if (form.getAge() == null) {
            person.setAge(18);
        }
    }

    /**
     * Runs after the insert, so the assigned id is already set.
     */
    public void postInsert(Person person) {
        log.add("inserted " + person.getName() + " as " + person.getId());
    }

    /**
     * Gets the rows about to be deleted; several are joined, e.g. "deleting Ann, Bob".
     */
    public void beforeDelete(List<Person> persons) {
        log.add("deleting " + persons.stream().map(Person::getName).collect(Collectors.joining(", ")));
    }

    /**
     * Condition reads run this, wrapper lists do not, and a condition with injectGreeting false
     * skips it.
     */
    public void injectGreeting(List<PersonVo> vos) {
        vos.forEach(vo -> vo.setGreeting("Hello, " + vo.getName()));
    }

    public List<String> getLog() {
        return log;
    }
}
