package com.ly.mybatis.mapperservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on a bean whose public methods are hooks for the entity type given as value. A method is
 * a hook of a phase when its name starts with a prefix and contains the phase's pattern, e.g.
 * beforeInsert or postDeleteChildren; inject hooks only contain their pattern. The order arrays
 * list method names to run first.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Interceptor {

    Class<?> value();

    boolean insert() default true;

    boolean update() default true;

    boolean delete() default true;

    boolean wrapper() default true;

    boolean inject() default true;

    String beforePrefix() default "before";

    String postPrefix() default "post";

    String insertPattern() default "insert";

    String updatePattern() default "update";

    String deletePattern() default "delete";

    String wrapperPattern() default "wrapper";

    String injectPattern() default "inject";

    String[] insertOrder() default {};

    String[] updateOrder() default {};

    String[] deleteOrder() default {};

    String[] wrapperOrder() default {};

    String[] injectOrder() default {};
}
