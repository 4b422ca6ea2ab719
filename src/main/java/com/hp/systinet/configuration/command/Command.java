package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;

/**
 * Base of the configuration commands: the scope fallback strategy, USER_DOMAIN by default.
 */
public abstract class Command {
    private ScopeFallbackStrategy scopeFallbackStrategy = ScopeFallbackStrategy.USER_DOMAIN;

    public ScopeFallbackStrategy getScopeFallbackStrategy() {
        return scopeFallbackStrategy;
    }

    public void setScopeFallbackStrategy(ScopeFallbackStrategy scopeFallbackStrategy) {
        this.scopeFallbackStrategy = scopeFallbackStrategy;
    }
}
