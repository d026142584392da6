package com.ly.mybatis.mapperservice.support;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.example.Person;

import java.util.List;

/**
 * Test hooks beside the example's: condition-form queries are ordered by age, oldest first, and a
 * person named "Locked" cannot be deleted.
 */
@Interceptor(Person.class)
public class PersonHooks {

    public QueryWrapper<Person> beforeWrapper(QueryWrapper<Person> wrapper) {
        return wrapper.orderByDesc("age");
    }

    public void beforeDeleteLocked(List<Person> persons) {
        if (persons.stream().anyMatch(person -> "Locked".equals(person.getName()))) {
            throw new IllegalStateException("locked");
        }
    }
}
