package com.ly.mybatis.mapperservice.model;

import org.springframework.core.ResolvableType;

/**
 * Holds a value together with its generic type. Create it as an anonymous subclass, e.g.
 * new ResolveHolder&lt;Wrapper&lt;Person&gt;&gt;(wrapper) {}, so the type argument is kept at runtime.
 */
public abstract class ResolveHolder<T> {

    private final T holder;

    protected ResolveHolder(T holder) {
        this.holder = holder;
    }

    public T getHolder() {
        return holder;
    }

    /**
     * ResolveHolder&lt;T&gt; as the subclass declares it, so resolveGeneric(0, 0) gives the first type
     * argument of T.
     */
    public ResolvableType getResolveType() {
        return ResolvableType.forClass(getClass()).as(ResolveHolder.class);
    }
}
