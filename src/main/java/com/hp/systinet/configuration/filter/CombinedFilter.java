package com.hp.systinet.configuration.filter;

/**
 * Runs filters in order, each on the previous one's result.
 */
public class CombinedFilter implements PropertyFilter {
    private final PropertyFilter[] filters;

    public CombinedFilter(PropertyFilter[] filters) {
        this.filters = filters;
    }

    public Object process(String name, Object value) {
        Object result = value;
        for (PropertyFilter filter : filters) {
            result = filter.process(name, result);
        }
        return result;
    }
}
