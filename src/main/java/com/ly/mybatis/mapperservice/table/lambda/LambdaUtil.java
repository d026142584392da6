package com.ly.mybatis.mapperservice.table.lambda;

import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import org.apache.ibatis.reflection.property.PropertyNamer;

/**
 * Reads the entity class and the property name of a getter reference such as Person::getName.
 */
public class LambdaUtil {

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClass(SFunction<T, ?> function) {
        return (Class<T>) LambdaUtils.extract(function).getInstantiatedClass();
    }

    public static <T> String getFieldName(SFunction<T, ?> function) {
        return PropertyNamer.methodToProperty(LambdaUtils.extract(function).getImplMethodName());
    }
}
