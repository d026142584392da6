/*
 * Keeps a per-thread key-value map: set creates the map lazily, get returns null when either the
 * map or the key is absent, and clear discards the whole map for the current thread.
 */
package com.ly.mybatis.mapperservice.service.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class GlobalContext {

    private final static ThreadLocal<Map<Object, Object>> cache = new ThreadLocal<>();

    public static void clear() {
        cache.remove();
    }


    public static void set(Object name, Object value) {
        if (cache.get() == null) {
            cache.set(new HashMap<>());
        }
        cache.get().put(name, value);
    }


    public static <T> T get(Object name) {
        return (T) Optional.ofNullable(cache.get()).map(map -> map.get(name)).orElse(null);
    }

}
