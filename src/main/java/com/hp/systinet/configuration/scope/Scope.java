package com.hp.systinet.configuration.scope;

/**
 * Where a property is kept: a domain, or a user in a domain.
 */
public interface Scope {
}
