package com.ly.mybatis.mapperservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on an entity class. indexes names the properties that identify a row (the primary key
 * when empty); vo, form and conditionForm name the classes that stand for the entity (the entity
 * itself when empty).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Relation {

    String[] indexes() default {};

    Class<?>[] vo() default {};

    Class<?>[] form() default {};

    Class<?>[] conditionForm() default {};
}
