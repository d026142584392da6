/*
 * MyBatis-Plus entity for the person table. Its @Relation names PersonVo for reads, PersonForm for
 * writes and PersonCondition for queries, and it lists no indexes, so rows are identified by the
 * primary key id.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.ly.mybatis.mapperservice.annotation.Relation;

@Relation(vo = PersonVo.class, form = PersonForm.class, conditionForm = PersonCondition.class)
public class Person {

    /**
     * ASSIGN_ID makes MyBatis-Plus fill a null id on insert, which is why callers read getId()
     * after inserting.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;
    private String name;
    private Integer age;

    public Person() {
    }

    /**
     * The id stays null until an insert assigns one.
     */
    public Person(String name, Integer age) {
        this.name = name;
        this.age = age;
    }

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
}
