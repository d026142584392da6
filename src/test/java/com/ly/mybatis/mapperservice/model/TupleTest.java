/*
 * Checks that a Tuple built from types takes only values of those types and throws
 * ClassCastException otherwise. It also checks that Tuple.of builds from values, and that tuples
 * are equal by their types or values.
 */
package com.ly.mybatis.mapperservice.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TupleTest {

    @Test
    void typedSlotsTakeOnlyTheirType() {
        Tuple slots = new Tuple(String.class, Integer.class);
        slots.setValue(0, "a");
        assertEquals("a", slots.<String>getValue(0));
        assertThrows(ClassCastException.class, () -> slots.setValue(1, "b"));

        // Tuple.of treats String.class as a value, so that slot's type is Class.
        Tuple values = Tuple.of(String.class);
        assertEquals(Class.class, values.getType(0));
        // Tuples with different slot types differ, while two built from the same values are equal.
        assertNotEquals(new Tuple(String.class), new Tuple(Integer.class));
        assertEquals(Tuple.of("a", 1), Tuple.of("a", 1));
    }
}
