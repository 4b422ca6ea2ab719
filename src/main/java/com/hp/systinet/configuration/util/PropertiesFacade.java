package com.hp.systinet.configuration.util;

import com.hp.systinet.configuration.Configuration;
import com.hp.systinet.configuration.ScopeFactory;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that read and write the string properties of a configuration in the current scope.
 */
public class PropertiesFacade extends Properties {
    private static final long serialVersionUID = 1L;

    private final transient Configuration cfg;
    private final transient ScopeFactory scopes;

    public PropertiesFacade(Configuration cfg, ScopeFactory scopes) {
        this.cfg = cfg;
        this.scopes = scopes;
    }

    /**
     * The value, or null when it is absent or not a string.
     */
    @Override
    public String getProperty(String key) {
        Object value = cfg.getProperty(scopes.getCurrentScope(), key);
        return (value instanceof String) ? (String) value : null;
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        String previous = getProperty(key);
        cfg.setProperty(scopes.getCurrentScope(), key, value);
        return previous;
    }

    @Override
    public Set<String> stringPropertyNames() {
        return cfg.listStringProperties("");
    }

    @Override
    public Enumeration<?> propertyNames() {
        return Collections.enumeration(stringPropertyNames());
    }
}
