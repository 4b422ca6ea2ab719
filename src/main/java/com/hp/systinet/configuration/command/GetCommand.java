package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.scope.Scope;

/**
 * Reads one property as seen from a scope.
 */
public class GetCommand extends ScopeCommand {
    private final String name;

    public GetCommand(Scope scope, String name) {
        super(scope);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
