package com.hp.systinet.configuration.iterate;

import com.hp.systinet.configuration.scope.Scope;

/**
 * Receives the properties that an iteration walks over.
 */
public interface PropertyCallbackProcessor {

    void onProperty(Scope scope, String name, Object value);
}
