package com.ly.mybatis.mapperservice.support;

import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.Relation;
import com.ly.mybatis.mapperservice.example.Person;

/**
 * The person table, with rows identified by name and age instead of the primary key.
 */
@TableName("person")
@Relation(indexes = {"age", "name"})
public class PersonByName extends Person {

    public PersonByName() {
    }

    public PersonByName(String name, Integer age) {
        super(name, age);
    }
}
