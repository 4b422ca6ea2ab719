/*
 * Reads take a name with an explicit scope or the current one, or a GetCommand that also carries
 * both fallback strategies. Writes and removals work on one name, on a map of name to value, or on
 * a set of names. Listing returns names by prefix. Iteration either pushes each property to the
 * callback of an IterateCommand or returns records to pull.
 */
package com.hp.systinet.configuration;

import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.command.IterateCommand;
import com.hp.systinet.configuration.command.ListCommand;
import com.hp.systinet.configuration.iterate.ConfigurationRecord;
import com.hp.systinet.configuration.scope.Scope;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Configuration properties read and written by scope. Methods without a scope work in the
 * current scope of {@link ConfigurationScopeFactory}.
 */
public interface Configuration {

    <T> T getProperty(Scope scope, String name);

    <T> T getProperty(String name);

    <T> T getProperty(GetCommand command);

    InputStream getPropertyAsStream(GetCommand command);

    PropertyInfo getPropertyInfo(GetCommand command);

    void setProperty(Scope scope, String name, Object value);

    void setProperty(String name, Object value);

    void setPropertyAsStream(Scope scope, String name, PropertyType type, InputStream stream);

    void setProperties(Scope scope, Map<String, ?> properties);

    void setProperties(Map<String, ?> properties);

    void removeProperty(Scope scope, String name);

    void removeProperty(String name);

    void removeProperties(Scope scope, Set<String> names);

    void removeProperties(Set<String> names);

    Set<String> listProperties(Scope scope, String namePrefix);

    Set<String> listProperties(String namePrefix);

    Set<String> listProperties(ListCommand command);

    Set<String> listStringProperties(String namePrefix);

    /**
     * Results go to the command's PropertyCallbackProcessor rather than being returned, so that
     * processor must be set on the command first.
     */
    void iterateScopes(IterateCommand command);

    Iterable<ConfigurationRecord> getIterable();

    /**
     * Pull form of iterateScopes: the same command chooses the scopes, and records come back
     * instead of callbacks.
     */
    Iterable<ConfigurationRecord> getIterableScopes(IterateCommand command);
}
