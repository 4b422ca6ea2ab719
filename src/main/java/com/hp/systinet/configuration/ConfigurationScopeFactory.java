/*
 * Builds a new ConfigurationScope on every call and keeps no state, so one shared instance is
 * enough. A domain scope has a null owner, a user scope has the user as owner, and the current
 * scope is always the top-level domain.
 */
package com.hp.systinet.configuration;

import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.scope.Scope;

/**
 * Scope factory of the file configurations; the current scope is the top-level domain.
 */
public class ConfigurationScopeFactory implements ScopeFactory {

    private static final ConfigurationScopeFactory INSTANCE = new ConfigurationScopeFactory();

    public static ScopeFactory instance() {
        return INSTANCE;
    }

    public Scope getDomainScope(String domain) {
        return new ConfigurationScope(domain, null);
    }

    public Scope getUserScope(String user, String domain) {
        // ConfigurationScope takes the domain first and the owner second, the reverse of this
        // method's parameters.
        return new ConfigurationScope(domain, user);
    }

    public Scope getCurrentScope() {
        return getDomainScope(ConfigurationScope.TOP_LEVEL_DOMAIN);
    }
}
