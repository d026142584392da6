/*
 * Holds the reflected description of one entity table: the entity class, its vo, form and
 * condition-form classes, the final table name and the TableFieldInfo columns. setFieldList also
 * fills the derived primary-key, logic-delete and version references. getFieldList, havePK and
 * getMysqlScript therefore depend on setFieldList having been called. getMysqlScript joins each
 * column's own script into a MySQL create-table statement.
 */
package com.ly.mybatis.mapperservice.table;

import com.baomidou.mybatisplus.core.toolkit.Assert;

import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

public class TableInfo {

    /**
     * entity
     */
    private Class<?> entityType;
    /**
     * vo 视图类型
     */
    private Class<?> voType;
    /**
     * form 表单类型
     */
    private Class<?> formType;
    /**
     * CondForm 条件表单类型
     */
    private Class<?> conditionFormType;

    private String tableName;

    private TableFieldInfo primaryFieldInfo;

    private List<TableFieldInfo> fieldList;

    /**
     * Each TableFieldInfo reads this flag in its constructor to decide on snake_case columns. A
     * later change therefore affects only fields built afterwards.
     */
    private boolean underCamel = true;

    private boolean withLogicDelete;

    private TableFieldInfo logicDeleteFieldInfo;

    private boolean withVersion;

    private TableFieldInfo versionFieldInfo;

    public TableInfo(Class<?> entityType) {
        this.entityType = entityType;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public void setEntityType(Class<?> entityType) {
        this.entityType = entityType;
    }

    public Class<?> getVoType() {
        return voType;
    }

    public void setVoType(Class<?> voType) {
        this.voType = voType;
    }

    public Class<?> getFormType() {
        return formType;
    }

    public void setFormType(Class<?> formType) {
        this.formType = formType;
    }

    public Class<?> getConditionFormType() {
        return conditionFormType;
    }

    public void setConditionFormType(Class<?> conditionFormType) {
        this.conditionFormType = conditionFormType;
    }

    public TableFieldInfo getPrimaryFieldInfo() {
        return primaryFieldInfo;
    }

    public void setPrimaryFieldInfo(TableFieldInfo primaryFieldInfo) {
        this.primaryFieldInfo = primaryFieldInfo;
    }

    public boolean isUnderCamel() {
        return underCamel;
    }

    public void setUnderCamel(boolean underCamel) {
        this.underCamel = underCamel;
    }

    public boolean isWithLogicDelete() {
        return withLogicDelete;
    }

    public void setWithLogicDelete(boolean withLogicDelete) {
        this.withLogicDelete = withLogicDelete;
    }

    public TableFieldInfo getLogicDeleteFieldInfo() {
        return logicDeleteFieldInfo;
    }

    public void setLogicDeleteFieldInfo(TableFieldInfo logicDeleteFieldInfo) {
        this.logicDeleteFieldInfo = logicDeleteFieldInfo;
    }

    public boolean isWithVersion() {
        return withVersion;
    }

    public void setWithVersion(boolean withVersion) {
        this.withVersion = withVersion;
    }

    public TableFieldInfo getVersionFieldInfo() {
        return versionFieldInfo;
    }

    public void setVersionFieldInfo(TableFieldInfo versionFieldInfo) {
        this.versionFieldInfo = versionFieldInfo;
    }

    /**
     * <p>
     * 判断主键注解是否存在
     * </p>
     *
     * @return true 为存在 @TableId 注解;
     */
    public boolean havePK() {
        // True only once setFieldList has seen a field annotated with @TableId.
        return primaryFieldInfo != null;
    }

    public List<TableFieldInfo> getFieldList() {
        // Returns a read-only view of the list. Before setFieldList the stored list is null, and
        // this call throws NullPointerException.
        return Collections.unmodifiableList(fieldList);
    }

    public void setFieldList(List<TableFieldInfo> fieldList) {
        this.fieldList = fieldList;
        // AtomicInteger is used because the lambda below can only capture effectively final
        // locals. Each counter counts the fields of one role.
        final AtomicInteger primary = new AtomicInteger();
        final AtomicInteger logicDeleted = new AtomicInteger();
        final AtomicInteger version = new AtomicInteger();
        // Each matching field overwrites the stored reference, but duplicates then fail the
        // asserts below, which name the entity class. The with flags are only ever set to true, so
        // a second call keeps roles found by the first.
        fieldList.forEach(fieldInfo -> {
            if (fieldInfo.isPrimary()) {
                primaryFieldInfo = fieldInfo;
                primary.incrementAndGet();
            }

            if (fieldInfo.isLogicDelete()) {
                withLogicDelete = true;
                logicDeleteFieldInfo = fieldInfo;
                logicDeleted.incrementAndGet();
            }

            if (fieldInfo.isVersion()) {
                withVersion = true;
                versionFieldInfo = fieldInfo;
                version.incrementAndGet();
            }

        });
        Assert.isTrue(primary.get() <= 1, "@TableId not support more than one in Class: \"%s\"", entityType.getName());
        Assert.isTrue(logicDeleted.get() <= 1, "@TableLogic not support more than one in Class: \"%s\"", entityType.getName());
        Assert.isTrue(version.get() <= 1, "@Version not support more than one in Class: \"%s\"", entityType.getName());
    }

    /**
     * <p>
     * 字段是否有逻辑删除注解
     * </p>
     *
     * @deprecated please use {@link #isWithLogicDelete()}
     */
    @Deprecated
    public boolean isLogicDelete() {
        // Returns the same flag as isWithLogicDelete.
        return withLogicDelete;
    }

    /**
     * Produces "create table if not exists `name`(", then one column per line separated by commas,
     * then ")". A column whose script throws fails the whole script, naming its property.
     */
    public String getMysqlScript() {
        // Puts each column script on its own line, with commas between lines, inside parentheses.
        // A schema-qualified name such as "app.t_user" ends up inside a single pair of backticks.
        StringJoiner sj = new StringJoiner(",\n", "(\n", "\n)");
        for (TableFieldInfo tableFieldInfo : fieldList) {
            try {
                sj.add(tableFieldInfo.getMysqlScript());
            } catch (Exception e) {
                throw new IllegalStateException("column script failed, property:" + tableFieldInfo.getProperty(), e);
            }
        }
        return String.format("create table if not exists `%s`%s", getTableName(), sj.toString());
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
