/*
 * Shared base of GetCommand and ListCommand. It fixes one scope at construction and adds a
 * changeable default fallback strategy next to the scope fallback strategy from Command.
 */
package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.strategy.DefaultFallbackStrategy;

/**
 * Command on one scope, with a default fallback strategy, WITH_DEFAULT by default.
 */
public abstract class ScopeCommand extends Command {
    private final Scope scope;
    /**
     * WITH_DEFAULT means the defaults are read only when the configuration itself has no value.
     */
    private DefaultFallbackStrategy defaultFallbackStrategy = DefaultFallbackStrategy.WITH_DEFAULT;

    protected ScopeCommand(Scope scope) {
        this.scope = scope;
    }

    public Scope getScope() {
        return scope;
    }

    public DefaultFallbackStrategy getDefaultFallbackStrategy() {
        return defaultFallbackStrategy;
    }

    /**
     * Accepts any value, including null, without a check. Set it before the command is passed to a
     * configuration.
     */
    public void setDefaultFallbackStrategy(DefaultFallbackStrategy defaultFallbackStrategy) {
        this.defaultFallbackStrategy = defaultFallbackStrategy;
    }
}
