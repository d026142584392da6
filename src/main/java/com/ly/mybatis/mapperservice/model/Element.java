/*
 * Pairs a value with a fixed class that casts it on every read and write, so a value of the wrong
 * class throws ClassCastException. Two elements are equal only when both their value and their
 * class match.
 */
package com.ly.mybatis.mapperservice.model;

import java.util.Objects;

public class Element {

    private final Class<?> type;
    private Object value;

    public <T> Element(Class<T> type, T value) {
        // A null class falls back to Object, which is what happens when the one-argument
        // constructor receives null.
        this.type = type == null ? Object.class : type;
        this.value = value;
    }

    public <T> Element(T value) {
        this((Class<T>) (value == null ? null : value.getClass()), value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getValue(), getType());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Element)) return false;
        Element element = (Element) o;
        return Objects.equals(getValue(), element.getValue()) &&
                getType().equals(element.getType());
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) type.cast(value);
    }

    public <T> void setValue(T value) {
        this.value = type.cast(value);
    }

    public Class<?> getType() {
        return type;
    }
}
