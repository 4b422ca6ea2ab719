/*
 * Holder of one property's name, type and value, returned by getPropertyInfo. Each field is set
 * once in the constructor.
 */
package com.hp.systinet.configuration;

/**
 * A property's name, type and value.
 */
public class PropertyInfo {
    private final String name;
    private final PropertyType type;
    private final Object value;

    public PropertyInfo(String name, PropertyType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
