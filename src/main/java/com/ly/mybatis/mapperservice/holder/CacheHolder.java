package com.ly.mybatis.mapperservice.holder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache that makes each key's value once, with produce, and returns that value from then on.
 * Safe to call from several threads.
 */
public abstract class CacheHolder<K, V> {

    private final Map<K, V> cache = new ConcurrentHashMap<>();

    public V get(K key) {
        return cache.computeIfAbsent(key, this::produce);
    }

    protected abstract V produce(K key);
}
