/*
 * Builds a TableInfo description of an entity class by reflection, from MyBatis-Plus annotations
 * and the global configuration. constructTable first resolves the vo, form and condition-form
 * types from @Relation. It then picks a GlobalConfig and runs initTableName before
 * initTableFields. That order matters because the exclusion list returned by the first filters the
 * properties the second turns into TableFieldInfo entries.
 */
package com.ly.mybatis.mapperservice.table;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.core.toolkit.GlobalConfigUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.ly.mybatis.mapperservice.annotation.Relation;
import com.ly.mybatis.mapperservice.holder.CacheHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

public class MyBatisTableHolder extends CacheHolder<Class<?>, TableInfo> implements ApplicationContextAware {

    /**
     * Stays null until setApplicationContext is called; constructTable copes with null through its
     * catch block.
     */
    private ApplicationContext applicationContext = null;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public TableInfo produce(Class<?> key) {
        return constructTable(key);
    }

    public TableInfo constructTable(Class<?> clazz) {
        TableInfo tableInfo = new TableInfo(clazz);
        Relation relation = AnnotationUtils.findAnnotation(clazz, Relation.class);

        // Each related type takes the first class of its @Relation array. A missing annotation or
        // an empty array makes the inner map yield null, which empties the Optional, so the entity
        // class is used; for example vo = {} leaves voType equal to clazz.
        tableInfo.setVoType(
                Optional.ofNullable(relation).map(Relation::vo)
                        .map(c -> c.length > 0 ? c[0] : null)
                        .orElse((Class) clazz)
        );
        tableInfo.setFormType(
                Optional.ofNullable(relation).map(Relation::form)
                        .map(c -> c.length > 0 ? c[0] : null)
                        .orElse((Class) clazz)
        );
        tableInfo.setConditionFormType(
                Optional.ofNullable(relation).map(Relation::conditionForm)
                        .map(c -> c.length > 0 ? c[0] : null)
                        .orElse((Class) clazz)
        );
        // The library defaults stay in effect in several cases, because every exception below is
        // swallowed: the autoconfigure class is absent, no context is set (getBean is then called
        // on null and throws), or the bean or its getter is missing.
        GlobalConfig globalConfig = GlobalConfigUtils.defaults();
        try {
            // com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties
            Class<?> propertiesClass = Class.forName("com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties");
            Object mybatisPlusProperties = applicationContext.getBean(propertiesClass);
            Method method = propertiesClass.getMethod("getGlobalConfig");
            globalConfig = (GlobalConfig) method.invoke(mybatisPlusProperties);
        } catch (Exception ignore) {
        }

        // initTableName sets the table name and returns @TableName.excludeProperty. A null or
        // empty result becomes an empty list, so initTableFields can call contains without a null
        // check.
        String[] excludeProperty = initTableName(clazz, globalConfig, tableInfo);
        List<String> excludePropertyList = excludeProperty != null && excludeProperty.length > 0 ? Arrays.asList(excludeProperty) : Collections.emptyList();
        initTableFields(clazz, globalConfig, tableInfo, excludePropertyList);
        return tableInfo;
    }

    /**
     * 初始化表名相关
     *
     * @param clazz      实体类
     * @param tableInfo  数据库表反射信息
     * @param globalConfig 全局配置
     */
    private String[] initTableName(Class<?> clazz, GlobalConfig globalConfig, TableInfo tableInfo) {
        //数据库全局配置
        GlobalConfig.DbConfig dbConfig = globalConfig.getDbConfig();
        TableName table = AnnotationUtils.findAnnotation(clazz, TableName.class);
        String tableName = clazz.getSimpleName();
        String tablePrefix = dbConfig.getTablePrefix();
        String schema = dbConfig.getSchema();
        String[] excludeProperty = null;
        // Turns false only when @TableName gives a non-blank name, a global prefix exists and
        // keepGlobalPrefix is off; an explicit name is then used without the prefix.
        boolean tablePrefixEffect = true;
        if (table != null) {
            if (StringUtils.isNotBlank(table.value())) {
                tableName = table.value();
                if (StringUtils.isNotBlank(tablePrefix) && !table.keepGlobalPrefix()) {
                    tablePrefixEffect = false;
                }
            } else {
                tableName = initTableNameWithDbConfig(tableName, dbConfig);
            }
            if (StringUtils.isNotBlank(table.schema())) {
                schema = table.schema();
            }

            excludeProperty = table.excludeProperty();
        } else {
            tableName = initTableNameWithDbConfig(tableName, dbConfig);
        }

        // The prefix goes on before the schema. Example: class UserOrder with underline naming on,
        // capital mode off, prefix "t_" and schema "app" becomes "user_order", then
        // "t_user_order", then "app.t_user_order".
        String targetTableName = tableName;
        if (StringUtils.isNotBlank(tablePrefix) && tablePrefixEffect) {
            targetTableName = tablePrefix + targetTableName;
        }
        if (StringUtils.isNotBlank(schema)) {
            targetTableName = schema + "." + targetTableName;
        }
        tableInfo.setTableName(targetTableName);
        return excludeProperty;
    }

    /**
     * 初始化 表主键,表字段
     */
    private void initTableFields(Class<?> clazz, GlobalConfig globalConfig, TableInfo tableInfo, List<String> excludeProperty) {
        // This filtered array is used only to learn whether any persisted field carries
        // @TableLogic; fields marked @TableField(exist = false) are left out of that check.
        Field[] fields = ReflectUtil.getFields(ClassUtils.getUserClass(clazz), field -> {
            // 排除非 TableField 注解字段
            TableField tableField = AnnotationUtils.findAnnotation(field, TableField.class);

            return tableField == null || tableField.exist();
        });
        // 是否存在 @TableLogic 注解
        boolean existTableLogic = Stream.of(fields).parallel().anyMatch(field -> AnnotationUtils.findAnnotation(field, TableLogic.class) != null);

        List<TableFieldInfo> fieldList = new LinkedList<>();
        // Columns come from the bean property descriptors, in the order descForEach visits them.
        // Excluded names and exist = false fields are skipped.
        BeanUtil.descForEach(clazz, propDesc -> {
            if (excludeProperty.contains(propDesc.getFieldName())) {
                return;
            }
            // 排除非 TableField 注解字段
            TableField tableField = AnnotationUtils.findAnnotation(propDesc.getField(), TableField.class);
            if (tableField == null || tableField.exist()) {
                TableFieldInfo fieldInfo = new TableFieldInfo(globalConfig, tableInfo, propDesc, existTableLogic);
                fieldList.add(fieldInfo);
            }
        });
        tableInfo.setFieldList(fieldList);
    }

    /**
     * 实体类与数据库映射的字段名进行处理
     *
     * @param className       实体类名
     * @param globalDbConfig 数据库全局配置
     */
    private String initTableNameWithDbConfig(String className, GlobalConfig.DbConfig globalDbConfig) {
        // Example: "UserOrder" gives "user_order" with underline on and capital mode off,
        // "USER_ORDER" with both on, and "userOrder" with both off.
        String tableName = className;
        // 开启表名下划线申明
        if (globalDbConfig.isTableUnderline()) {
            tableName = StringUtils.camelToUnderline(tableName);
        }
        // 大写命名判断
        if (globalDbConfig.isCapitalMode()) {
            tableName = tableName.toUpperCase();
        } else {
            // 首字母小写
            tableName = StringUtils.firstToLowerCase(tableName);
        }
        return tableName;
    }

}
