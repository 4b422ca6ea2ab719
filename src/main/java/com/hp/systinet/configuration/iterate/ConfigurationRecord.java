/*
 * Immutable record of one property and the scope it is stored in, as yielded by the iterables of
 * Configuration.
 */
package com.hp.systinet.configuration.iterate;

import com.hp.systinet.configuration.scope.Scope;

/**
 * A property with the scope it is kept in.
 */
public class ConfigurationRecord {
    private final Scope scope;
    private final String name;
    private final Object value;

    public ConfigurationRecord(Scope scope, String name, Object value) {
        this.scope = scope;
        this.name = name;
        this.value = value;
    }

    public Scope getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
