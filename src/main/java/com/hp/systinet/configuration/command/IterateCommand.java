/*
 * Command for iterateScopes and getIterableScopes. It holds the scopes to walk and the processor
 * that receives each property, and inherits the scope fallback strategy from Command.
 */
package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.iterate.PropertyCallbackProcessor;
import com.hp.systinet.configuration.scope.Scope;

/**
 * Walks the properties visible from each of its scopes.
 */
public class IterateCommand extends Command {
    private final Scope[] scopes;
    private PropertyCallbackProcessor propertyCallbackProcessor;

    /**
     * The varargs array is kept as given, not copied, and getScopes returns it. Calling with no
     * scopes gives an empty array.
     */
    public IterateCommand(Scope... scopes) {
        this.scopes = scopes;
    }

    public Scope[] getScopes() {
        return scopes;
    }

    public PropertyCallbackProcessor getPropertyCallbackProcessor() {
        return propertyCallbackProcessor;
    }

    public void setPropertyCallbackProcessor(PropertyCallbackProcessor propertyCallbackProcessor) {
        this.propertyCallbackProcessor = propertyCallbackProcessor;
    }
}
