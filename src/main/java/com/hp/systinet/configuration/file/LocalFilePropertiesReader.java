/*
 * Gives Properties-style access to a configuration and its scopes. setCfg and setScopes must be
 * called before the first getProperties call, which wraps them in one PropertiesFacade and then
 * keeps returning that instance.
 */
package com.hp.systinet.configuration.file;

import com.hp.systinet.configuration.Configuration;
import com.hp.systinet.configuration.PropertiesReader;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.util.PropertiesFacade;

import java.util.Properties;

/**
 * Easier way to read properties from a configuration file.
 */
public class LocalFilePropertiesReader implements PropertiesReader {

    private Properties properties;

    private ScopeFactory scopes;

    private Configuration cfg;

    public void setScopes(ScopeFactory scopes) {
        this.scopes = scopes;
    }

    public void setCfg(Configuration cfg) {
        this.cfg = cfg;
    }

    /**
     * Synchronized so that concurrent first calls build only one facade; setters called after that
     * do not change the built facade.
     */
    public synchronized Properties getProperties() {
        if (properties == null) {
            properties = new PropertiesFacade(cfg, scopes);
        }
        return properties;
    }
}
