/*
 * Pairs a property value with an optional class name; the one-argument constructor leaves the
 * class name null, so toString gives "null:" followed by the value.
 */
package com.hp.systinet.configuration.file;

/**
 * Property value with its optional class name.
 */
public class PropertyEntry {
    private String clazz;

    private Object value;

    public PropertyEntry(String clazz, Object value) {
        this.clazz = clazz;
        this.value = value;
    }

    public PropertyEntry(Object value) {
        this.value = value;
    }

    public String getClazz() {
        return clazz;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode compare only the value and ignore the class name; subclasses also
        // match, and the value must be non-null.
        return obj != null && PropertyEntry.class.isAssignableFrom(obj.getClass()) && value.equals(((PropertyEntry) obj).value);
    }

    @Override
    public String toString() {
        return clazz + ':' + value;
    }
}
