/*
 * Meta-annotation for classes or other annotations that makes Spring import RepositoryService and
 * SpringUtil as beans. Runtime retention lets Spring read it while it processes configuration.
 */
package com.ly.mybatis.mapperservice.annotation;

import com.ly.mybatis.mapperservice.service.RepositoryService;
import com.ly.mybatis.mapperservice.service.join.SpringUtil;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({
        RepositoryService.class,
        SpringUtil.class
})
public @interface EnableMapperPlus {
}
