package com.hp.systinet.configuration;

import com.hp.systinet.configuration.scope.Scope;

/**
 * Creates the scopes that properties are read and written in.
 */
public interface ScopeFactory {

    Scope getDomainScope(String domain);

    Scope getUserScope(String user, String domain);

    Scope getCurrentScope();
}
