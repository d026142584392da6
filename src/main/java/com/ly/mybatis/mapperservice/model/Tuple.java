/*
 * Keeps an ordered list of Element objects, built either from values or from classes. Index access
 * delegates to each Element's casting getters and setters, and equality compares the lists element
 * by element in order.
 */
package com.ly.mybatis.mapperservice.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Tuple {

    private final List<Element> elements = new ArrayList<>();

    public Tuple(Object... values) {
        for (int i = 0; i < values.length; i++) {
            elements.add(new Element(values[i]));
        }
    }

    /**
     * Creates empty slots typed by the given classes, so later setValue calls accept only matching
     * values. An argument list made only of Class objects picks this overload over the value one.
     */
    public Tuple(Class<?>... type) {
        for (int i = 0; i < type.length; i++) {
            elements.add(new Element(type[i], null));
        }
    }

    /**
     * An Object[] argument reaches the value constructor, so Class arguments passed here become
     * values rather than typed slots.
     */
    public static Tuple of(Object... o) {
        return new Tuple(o);
    }

    public <T> void setValue(int index, T value) {
        get(index).setValue(value);
    }

    public Element get(int index) {
        return elements.get(index);
    }

    public <T> T getValue(int index) {
        return get(index).getValue();
    }

    public Class<?> getType(int index) {
        return get(index).getType();
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * The new element's class is the value's runtime class, or Object when the value is null.
     */
    public <T> boolean add(T value) {
        return elements.add(new Element(value));
    }

    public <T> T remove(int index) {
        return elements.remove(index).getValue();
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tuple)) return false;
        Tuple tuple = (Tuple) o;
        return Objects.equals(elements, tuple.elements);
    }

    @Override
    public int hashCode() {
        return Objects.hash(elements);
    }
}
