/*
 * Decorator over Configuration: every method forwards unchanged to the delegate held in the
 * configuration field. setConfiguration must run before the first call, or each method throws
 * NullPointerException. Subclasses change behaviour by overriding single methods.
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
 * Passes every operation to the wrapped configuration; subclasses override what they change.
 */
public abstract class ConfigurationWrapper implements Configuration {

    /**
     * Protected so subclasses can reach the delegate directly. It stays null until
     * setConfiguration is called.
     */
    protected Configuration configuration;

    /**
     * Can be swapped at any time. Calls already in progress keep the old target, and later calls
     * use the new one.
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * The explicit type argument only passes the caller's expected type through. Nothing is
     * checked here, so a wrong T fails with ClassCastException where the caller assigns the
     * result.
     */
    public <T> T getProperty(Scope scope, String name) {
        return configuration.<T>getProperty(scope, name);
    }

    /**
     * Scopeless overloads forward to the delegate, not to this object's scoped overload. A
     * subclass that overrides only getProperty(Scope, String) therefore does not affect this call,
     * and the same holds for every other scoped and scopeless pair below.
     */
    public <T> T getProperty(String name) {
        return configuration.<T>getProperty(name);
    }

    /**
     * Fallback strategies travel inside the command, so the delegate sees them unchanged.
     */
    public <T> T getProperty(GetCommand command) {
        return configuration.<T>getProperty(command);
    }

    public InputStream getPropertyAsStream(GetCommand command) {
        return configuration.getPropertyAsStream(command);
    }

    public PropertyInfo getPropertyInfo(GetCommand command) {
        return configuration.getPropertyInfo(command);
    }

    public void setProperty(Scope scope, String name, Object value) {
        configuration.setProperty(scope, name, value);
    }

    public void setProperty(String name, Object value) {
        configuration.setProperty(name, value);
    }

    /**
     * The stream is handed on as is; this wrapper neither reads nor closes it.
     */
    public void setPropertyAsStream(Scope scope, String name, PropertyType type, InputStream stream) {
        configuration.setPropertyAsStream(scope, name, type, stream);
    }

    public void setProperties(Scope scope, Map<String, ?> properties) {
        configuration.setProperties(scope, properties);
    }

    /**
     * The map goes to the delegate's scopeless overload, which applies its own current scope.
     */
    public void setProperties(Map<String, ?> properties) {
        configuration.setProperties(properties);
    }

    public void removeProperty(Scope scope, String name) {
        configuration.removeProperty(scope, name);
    }

    public void removeProperty(String name) {
        configuration.removeProperty(name);
    }

    public void removeProperties(Scope scope, Set<String> names) {
        configuration.removeProperties(scope, names);
    }

    public void removeProperties(Set<String> names) {
        configuration.removeProperties(names);
    }

    public Set<String> listProperties(Scope scope, String namePrefix) {
        return configuration.listProperties(scope, namePrefix);
    }

    public Set<String> listProperties(String namePrefix) {
        return configuration.listProperties(namePrefix);
    }

    public Set<String> listProperties(ListCommand command) {
        return configuration.listProperties(command);
    }

    /**
     * Forwards to the delegate's listStringProperties, not to listProperties with a string-only
     * command. An override of one does not change the other.
     */
    public Set<String> listStringProperties(String namePrefix) {
        return configuration.listStringProperties(namePrefix);
    }

    /**
     * Both iteration styles forward separately, so a subclass that filters records must override
     * iterateScopes and getIterableScopes alike.
     */
    public void iterateScopes(IterateCommand command) {
        configuration.iterateScopes(command);
    }

    public Iterable<ConfigurationRecord> getIterable() {
        return configuration.getIterable();
    }

    public Iterable<ConfigurationRecord> getIterableScopes(IterateCommand command) {
        return configuration.getIterableScopes(command);
    }
}
