package com.hp.systinet.configuration.strategy;

/**
 * Order in which the scopes around a user scope are searched for a value.
 */
public enum ScopeFallbackStrategy {
    /** Only the exact scope. */
    SINGLE_SCOPE,
    /** The user in each domain up the parents, then the domains. */
    USER_DOMAIN,
    /** The user and then the domain, for each domain up the parents. */
    DOMAIN_USER
}
