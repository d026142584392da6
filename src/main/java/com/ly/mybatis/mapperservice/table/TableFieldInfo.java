/*
 * Describes one persisted entity property: its column name, its primary-key, version and
 * logic-delete roles, its SQL type, length and scale, and an ID generator for a primary key. The
 * constructor derives all of these once from field annotations, the global DbConfig and the owning
 * TableInfo's underCamel flag. getMysqlScript and getMysqlType then turn them into a MySQL column
 * definition. The remaining accessors pass through to the hutool PropDesc to read and write the
 * property on an entity.
 */
package com.ly.mybatis.mapperservice.table;

import cn.hutool.core.bean.PropDesc;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.Version;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.ly.mybatis.mapperservice.table.annotation.MyTableField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Optional;
import java.util.function.Function;

import org.apache.ibatis.type.JdbcType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

public class TableFieldInfo {
    /**
     * 属性描述
     */
    private final PropDesc propDesc;
    /**
     * 字段名
     */
    private final String column;
    /**
     * 属性
     */
    private final String property;


    /**
     * 属性类型
     */
    private final Class<?> propertyType;


    // 主键相关
    /**
     * 是否主键 ID 注解 @TableId
     */
    private final boolean primary;

    // version 相关
    /**
     * 乐观锁字段
     */
    private final boolean version;

    // 逻辑删除相关

    /**
     * 是否进行逻辑删除
     */
    private boolean logicDelete = false;

    /**
     * 逻辑删除值
     */
    private String logicDeleteValue;
    /**
     * 逻辑不删除值
     */
    private String logicNotDeleteValue;

    /**
     * 字段类型
     */
    private JdbcType jdbcType;
    /**
     * 长度
     */
    private Integer length;
    /**
     * 小数点位数
     */
    private Integer numericScale;


    /**
     * Set only for a primary-key field; getGenerator returns null for every other field.
     */
    private Function<Object, Object> generator;

    public TableFieldInfo(GlobalConfig config, TableInfo tableInfo, PropDesc propDesc, boolean existTableLogic) {
        // 获取注解属性，自定义字段
        TableField tableField = AnnotationUtils.findAnnotation(propDesc.getField(), TableField.class);

        MyTableField myTableField = AnnotationUtils.findAnnotation(propDesc.getField(), MyTableField.class);

        TableId tableId = AnnotationUtils.findAnnotation(propDesc.getField(), TableId.class);
        this.propDesc = propDesc;
        // Makes the field reflectively accessible even when it is private, so direct access
        // through getField works.
        this.propDesc.getField().setAccessible(true);
        this.version = AnnotationUtils.findAnnotation(propDesc.getField(), Version.class) != null;
        this.primary = tableId != null;
        this.property = propDesc.getFieldName();
        this.propertyType = propDesc.getFieldClass();

        // Must come after property is assigned, because initLogicDelete matches the global
        // logic-delete field name against it.
        initLogicDelete(config.getDbConfig(), existTableLogic);

        if (primary) {
            // Reads tableId.type() on each call. ASSIGN_ID yields IdWorker's long for a
            // Number-typed key and its decimal string otherwise. ASSIGN_UUID yields a 32-character
            // UUID string, and any other type yields null.
            generator = (entity) -> {
                IdType idType = tableId.type();
                if (idType.getKey() == IdType.ASSIGN_ID.getKey()) {
                    if (Number.class.isAssignableFrom(propertyType)) {
                        return IdWorker.getId(entity);
                    } else {
                        return IdWorker.getId(entity) + "";
                    }
                } else if (idType.getKey() == IdType.ASSIGN_UUID.getKey()) {
                    return IdWorker.get32UUID();
                } else {
                    return null;
                }
            };
        }

        // The name comes from a non-blank @TableField value, else a non-blank @TableId value, else
        // the property name. Example: property "createTime" becomes "create_time" under
        // underCamel, and "CREATE_TIME" when capital mode is also on. The global column format is
        // applied only when @TableField is present with keepGlobalFormat set.
        String column = Optional.ofNullable(tableField).map(TableField::value).filter(StringUtils::isNotBlank)
                .orElse(Optional.ofNullable(tableId).map(TableId::value).filter(StringUtils::isNotBlank)
                        .orElse(property));
        if (tableInfo.isUnderCamel()) {
            column = StringUtils.camelToUnderline(column);
        }
        if (config.getDbConfig().isCapitalMode()) {
            column = column.toUpperCase();
        }
        String columnFormat = config.getDbConfig().getColumnFormat();
        if (StringUtils.isNotBlank(columnFormat) && tableField != null && tableField.keepGlobalFormat()) {
            column = String.format(columnFormat, column);
        }
        this.column = column;

        if (tableField != null) {
            JdbcType jdbcType = tableField.jdbcType();
            if (JdbcType.UNDEFINED != jdbcType) {
                this.jdbcType = jdbcType;
            }
            String numericScale = tableField.numericScale();
            // parseInt throws NumberFormatException for a non-numeric scale, and the exception
            // propagates out of the constructor.
            if (StringUtils.isNotBlank(numericScale)) {
                this.numericScale = Integer.parseInt(numericScale);
            }
        }
        // Every type except CharSequence and Boolean (or boolean) gets scale 4 by default, integers
        // and dates included.
        if (this.numericScale == null && !CharSequence.class.isAssignableFrom(propertyType) && !ClassUtils.isAssignable(Boolean.class, propertyType)) {
            this.numericScale = 4;
        }
        if (this.jdbcType == null) {
            // The lookup key is the type's toString, e.g. "class java.lang.String". With no entry
            // jdbcType stays null, getMysqlType then throws on the switch, and TableInfo's script
            // fails naming the property.
            this.jdbcType = JavaToJdbcType.javaToJdbcTypeMap.get(propDesc.getFieldType().toString());
        }

        // Length precedence: a non-zero @MyTableField length, then 36 for any column ending in
        // "id" in any case, then 255 for text and 1 for Boolean or boolean. Otherwise it is 16
        // plus the scale, e.g. 16 + 4 = 20.
        if (myTableField != null && myTableField.length() != 0) {
            this.length = myTableField.length();
        } else if (this.column.toLowerCase().endsWith("id")) {
            this.length = 36;
        } else if (CharSequence.class.isAssignableFrom(propertyType)) {
            this.length = 255;
        } else if (ClassUtils.isAssignable(Boolean.class, propertyType)) {
            this.length = 1;
        } else {
            this.length = 16 + Optional.ofNullable(this.numericScale).orElse(0);
        }

    }

    public PropDesc getPropDesc() {
        return propDesc;
    }

    public String getProperty() {
        return property;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public boolean isVersion() {
        return version;
    }

    public String getLogicDeleteValue() {
        return logicDeleteValue;
    }

    public void setLogicDeleteValue(String logicDeleteValue) {
        this.logicDeleteValue = logicDeleteValue;
    }

    public JdbcType getJdbcType() {
        return jdbcType;
    }

    public void setJdbcType(JdbcType jdbcType) {
        this.jdbcType = jdbcType;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getNumericScale() {
        return numericScale;
    }

    public void setNumericScale(Integer numericScale) {
        this.numericScale = numericScale;
    }

    /**
     * Example: column "deleted" typed INTEGER with length 20 and not-deleted value "0" gives
     * "deleted INTEGER(20) default '0'".
     */
    public String getMysqlScript() {
        StringBuilder sb = new StringBuilder();
        sb.append(getColumn()).append(" ").append(getMysqlType());

        if(isPrimary()) {
            sb.append(" ").append("primary key");
        }

        // The default clause needs both the logic-delete role and a non-blank not-deleted value.
        // The value is always quoted as a string literal, whatever the column type.
        if(isLogicDelete() && StringUtils.isNotBlank(getLogicNotDeleteValue())) {
            sb.append(" default ").append("'").append(getLogicNotDeleteValue()).append("'");
        }
        return sb.toString();
    }

    public String getColumn() {
        return column;
    }

    public String getMysqlType() {
        switch (jdbcType) {
            case VARCHAR: {
                // length is unboxed here, so a null set through setLength throws. A length of 0
                // turns a VARCHAR into TEXT.
                if (length == 0) {
                    return "TEXT";
                } else {
                    // Example: a String property with the default length 255, mapped to VARCHAR,
                    // gives "VARCHAR(255)".
                    return String.format(
                            "%s(%d)",
                            jdbcType.name(),
                            length
                    );
                }
            }
            case DATE:
            case TIMESTAMP:
            case TIME: {
                return jdbcType.name();
            }
            // Uses both length and scale. Example: a BigDecimal with default scale 4 and length 16
            // + 4 = 20, mapped to DECIMAL, gives "DECIMAL(20,4)".
            case DECIMAL:
            case FLOAT:
            case DOUBLE: {
                return String.format(
                        "%s(%d,%d)",
                        jdbcType.name(),
                        length,
                        numericScale
                );
            }
            default: {
                // Only this branch accepts a null length, giving the bare type name.
                if (length == null) {
                    return jdbcType.name();
                }
                return String.format(
                        "%s(%d)",
                        jdbcType.name(),
                        length
                );
            }
        }
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isLogicDelete() {
        return logicDelete;
    }

    public void setLogicDelete(boolean logicDelete) {
        this.logicDelete = logicDelete;
    }

    public String getLogicNotDeleteValue() {
        return logicNotDeleteValue;
    }

    public void setLogicNotDeleteValue(String logicNotDeleteValue) {
        this.logicNotDeleteValue = logicNotDeleteValue;
    }

    // 包装实体类获取字段属性的方法
    public Field getField() {
        return propDesc.getField();
    }

    public Method getGetter() {
        return propDesc.getGetter();
    }

    public Method getSetter() {
        return propDesc.getSetter();
    }

    public boolean isReadable(boolean checkTransient) {
        return propDesc.isReadable(checkTransient);
    }

    public Object getValue(Object bean) {
        return propDesc.getValue(bean);
    }

    public Object getValue(Object bean, Type targetType, boolean ignoreError) {
        return propDesc.getValue(bean, targetType, ignoreError);
    }

    public boolean isWritable(boolean checkTransient) {
        return propDesc.isWritable(checkTransient);
    }

    public PropDesc setValue(Object bean, Object value) {
        return propDesc.setValue(bean, value);
    }

    public PropDesc setValue(Object bean, Object value, boolean ignoreNull, boolean ignoreError) {
        return propDesc.setValue(bean, value, ignoreNull, ignoreError);
    }

    public PropDesc setValue(Object bean, Object value, boolean ignoreNull, boolean ignoreError, boolean override) {
        return propDesc.setValue(bean, value, ignoreNull, ignoreError, override);
    }

    /**
     * Returns null unless isPrimary is true.
     */
    public Function<Object, Object> getGenerator() {
        return generator;
    }

    private void initLogicDelete(GlobalConfig.DbConfig dbConfig, boolean existTableLogic) {
        /* 获取注解属性，逻辑删除 */
        TableLogic tableLogic = AnnotationUtils.findAnnotation(propDesc.getField(), TableLogic.class);
        // An explicit @TableLogic takes its values from the annotation. A blank attribute falls
        // back to the global not-deleted or deleted value.
        if (null != tableLogic) {
            if (StringUtils.isNotBlank(tableLogic.value())) {
                this.logicNotDeleteValue = tableLogic.value();
            } else {
                this.logicNotDeleteValue = dbConfig.getLogicNotDeleteValue();
            }
            if (StringUtils.isNotBlank(tableLogic.delval())) {
                this.logicDeleteValue = tableLogic.delval();
            } else {
                this.logicDeleteValue = dbConfig.getLogicDeleteValue();
            }
            /* 设置了@TableLogic就是逻辑删除字段 */
            this.logicDelete = true;
        } else if (!existTableLogic) {
            /* 全局的逻辑删除字段 */
            String deleteField = dbConfig.getLogicDeleteField();
            if (StringUtils.isNotBlank(deleteField) && this.property.equals(deleteField)) {
                this.logicNotDeleteValue = dbConfig.getLogicNotDeleteValue();
                this.logicDeleteValue = dbConfig.getLogicDeleteValue();
                this.logicDelete = true;
            }
        }
    }

}
