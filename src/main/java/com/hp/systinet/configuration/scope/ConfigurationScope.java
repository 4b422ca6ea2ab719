package com.hp.systinet.configuration.scope;

import java.util.Collections;
import java.util.List;

/**
 * Scope of a domain, or of a user (the owner) in a domain. The top-level domain is the parent
 * of every other domain.
 */
public class ConfigurationScope implements Scope {

    public static final String TOP_LEVEL_DOMAIN = "topLevelDomain";

    private final String domain;
    private final String owner;

    public ConfigurationScope(String domain, String owner) {
        this.domain = domain;
        this.owner = owner;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * The user, or null for a domain scope.
     */
    public String getOwner() {
        return owner;
    }

    public boolean isOwnerScope() {
        return owner != null;
    }

    /**
     * Parent domains, nearest first.
     */
    public List<String> getParentDomains() {
        return TOP_LEVEL_DOMAIN.equals(domain) ? Collections.<String>emptyList()
                : Collections.singletonList(TOP_LEVEL_DOMAIN);
    }
}
