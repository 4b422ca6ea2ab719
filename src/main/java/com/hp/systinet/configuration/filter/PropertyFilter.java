package com.hp.systinet.configuration.filter;

/**
 * Changes property values as they are loaded or saved; a null result drops the property.
 */
public interface PropertyFilter {

    /** Returns every value unchanged. */
    PropertyFilter IDENTITY = new PropertyFilter() {
        public Object process(String name, Object value) {
            return value;
        }
    };

    Object process(String name, Object value);
}
