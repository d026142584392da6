/*
 * Static entry point that maps entity properties to column names through one shared
 * MyBatisTableHolder. That holder is created with new rather than obtained from Spring.
 */
package com.ly.mybatis.mapperservice.table;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.ly.mybatis.mapperservice.table.lambda.LambdaUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MyBatisTableUtil {
    private static final MyBatisTableHolder myBatisTableHolder = new MyBatisTableHolder();

    /**
     * Resolves the entity class from the getter reference and looks up only that property, so the
     * map holds at most one entry. Returns its column, or null when the property has no column.
     */
    public static <T> String getColumnBySFunction(SFunction<T, ?> function) {
        Class<T> tClass = LambdaUtil.getClass(function);
        Map<String, String> map = getTableFieldMap(tClass, function);
        Map.Entry<String, String> entry = map.entrySet().parallelStream().findAny().orElse(null);
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    @SafeVarargs
    public static <T> Map<String, String> getTableFieldMap(Class<T> tClass, SFunction<T, ?>... functions) {
        TableInfo tableInfo = getTableInfo(tClass);
        // Keyed by property name; if two entries share a property name, one column is kept.
        Map<String, String> map = tableInfo.getFieldList().parallelStream().collect(Collectors.toMap(TableFieldInfo::getProperty, TableFieldInfo::getColumn, (a, b) -> a));
        if (functions.length == 0) {
            return map;
        } else {
            // With getters given, the result holds only the properties that have a column, keyed
            // by property name. Names without a column are dropped without error.
            return Arrays.stream(functions).parallel()
                    .map(LambdaUtil::getFieldName)
                    .filter(map::containsKey)
                    .collect(Collectors.toMap(
                            Function.identity(),
                            map::get,
                            (a, b) -> a
                    ));
        }
    }

    public static TableInfo getTableInfo(Class<?> clazz) {
        return myBatisTableHolder.get(clazz);
    }
}
