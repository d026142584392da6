package com.ly.mybatis.mapperservice.table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.type.JdbcType;

/**
 * The JDBC type of each common field type, keyed by the type's toString(), e.g.
 * "class java.lang.String" or "int". TableFieldInfo turns it into the MySQL column type.
 */
public class JavaToJdbcType {

    public static final Map<String, JdbcType> javaToJdbcTypeMap = new HashMap<>();

    static {
        put(JdbcType.VARCHAR, String.class);
        put(JdbcType.TINYINT, Byte.class, byte.class, Boolean.class, boolean.class);
        put(JdbcType.SMALLINT, Short.class, short.class);
        put(JdbcType.INTEGER, Integer.class, int.class);
        put(JdbcType.BIGINT, Long.class, long.class, BigInteger.class);
        put(JdbcType.FLOAT, Float.class, float.class);
        put(JdbcType.DOUBLE, Double.class, double.class);
        put(JdbcType.DECIMAL, BigDecimal.class);
        put(JdbcType.DATE, java.sql.Date.class, java.time.LocalDate.class);
        put(JdbcType.TIME, java.sql.Time.class, java.time.LocalTime.class);
        put(JdbcType.TIMESTAMP, java.util.Date.class, java.sql.Timestamp.class, java.time.LocalDateTime.class);
    }

    private static void put(JdbcType jdbcType, Class<?>... types) {
        for (Class<?> type : types) {
            javaToJdbcTypeMap.put(type.toString(), jdbcType);
        }
    }
}
