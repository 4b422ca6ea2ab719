package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.scope.Scope;

/**
 * Lists the names, starting with a prefix, that are visible from a scope.
 */
public class ListCommand extends ScopeCommand {
    private final String prefix;
    private boolean stringOnly;

    public ListCommand(Scope scope, String prefix) {
        super(scope);
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isStringOnly() {
        return stringOnly;
    }

    public void setStringOnly(boolean stringOnly) {
        this.stringOnly = stringOnly;
    }
}
