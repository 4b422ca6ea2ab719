/*
 * Layers a cumulative set of default properties, read from a list of resource locations, beneath
 * the wrapped configuration inherited from ConfigurationWrapper. The defaults store is only
 * created by setDefaultLocations, so that call has to come before any lookup or listing that
 * reaches it. Single-value getters ask the wrapped configuration first and use the defaults only
 * when it returns null. Command-based getters and listers also obey the command's
 * DefaultFallbackStrategy, and switch its scope fallback to DOMAIN_USER while the defaults are
 * consulted. Listing methods merge names from both sources into a sorted, read-only set.
 */
package com.hp.systinet.configuration;

import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.command.ListCommand;
import com.hp.systinet.configuration.file.FileConfiguration;
import com.hp.systinet.configuration.file.L10nConfigurationFile;
import com.hp.systinet.configuration.filter.PropertyFilter;
import com.hp.systinet.configuration.iterate.PropertyCallbackProcessor;
import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.strategy.DefaultFallbackStrategy;
import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;
import com.hp.systinet.configuration.util.ConfigurationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

/**
 * Configuration with defaults support
 */
public class ConfigurationWithDefaults extends ConfigurationWrapper {

    private static final Log log = LogFactory.getLog(ConfigurationWithDefaults.class);
    /**
     * Cumulative defaults, null until setDefaultLocations runs. Each location's properties are
     * copied in with setProperty in location order, so the extensions-lib location, which is
     * sorted last, is applied last.
     */
    private FileConfiguration defaults;

    /**
     * Path fragment that marks the location to be applied last; it may appear anywhere in the URL
     * path.
     */
    private static final String EXTENSIONS_LIB = "extensions-lib";

    /**
     * Replaces any previously loaded defaults with a fresh store and fills it from the sorted
     * locations. A location that fails to load is logged and skipped, so the remaining ones still
     * contribute.
     */
    public void setDefaultLocations(Resource[] locations) {
        defaults = new FileConfiguration();
        // Null entries appear here when a location's URL could not be obtained, or as a gap left
        // before the extensions-lib slot.
        URL[] urls = sortLocations(locations);
        for (URL url : urls) {
            // skip locations that could not be resolved
            if (url == null) {
                continue;
            }
            try {
                log.info("Loading default configuration " + url.toString());
                // Each location is parsed into its own FileConfiguration first and then copied
                // property by property into the shared defaults.
                FileConfiguration src = new FileConfiguration(url);

                // load them
                src.load(PropertyFilter.IDENTITY);
                // and add into cumulative defaults configuration
                src.iterateAll(new PropertyCallbackProcessor() {
                    public void onProperty(Scope scope, String name, Object value) {
                        defaults.setProperty(scope, name, value);
                    }
                });

            } catch (ConfigurationException e) {
                // The failure happens before iterateAll, so nothing from this location is added,
                // while properties merged from earlier locations stay.
                log.error(new L10nConfigurationFile("configuration.error-loading-defaults", url), e);
            }
        }
    }

    /*
     * ensure that 'extensions-lib' is put to last position
     */
    private URL[] sortLocations(Resource[] locations) {
        // The result has the same length as the input so that the extensions-lib URL can always
        // take the last slot. Example with locations a, ext/extensions-lib/x and b: a goes to
        // index 0, the extensions URL is held back, b goes to index 1, and the extensions URL then
        // fills index 2. Only the first matching URL is held back; later matches keep their place.
        URL[] urls = new URL[locations.length];
        URL extUrl = null;
        int j = 0;

        for (int i = 0; i < locations.length; i++) {
            try {
                URL url = locations[i].getURL();

                if ((url.getPath().indexOf(EXTENSIONS_LIB) != -1) && (extUrl == null)) {
                    extUrl = url;
                } else {
                    urls[j++] = url;
                }
            } catch (IOException e) {
                log.error(new L10nConfigurationFile("configuration.error-loading-defaults", locations[i].getDescription()), e);
            }
        }

        if (extUrl != null) {
            // When an extensions URL was found, the other URLs fill at most indices 0 to length-2,
            // so this slot is never overwritten.
            urls[urls.length - 1] = extUrl;
        }

        return urls;
    }

    public <T> T getProperty(Scope scope, String name) {
        ConfigurationUtils.validatePropertyName(name);
        // A non-null value in the wrapped configuration always wins, and defaults are consulted
        // only on null. A value that does not match T fails at the caller's assignment.
        T result = configuration.getProperty(scope, name);

        if (result == null) {
            result = defaults.getProperty(scope, name);
        }
        return result;
    }

    public <T> T getProperty(String name) {
        ConfigurationUtils.validatePropertyName(name);

        T result = configuration.getProperty(name);

        return (result != null) ? result : defaults.getProperty(name);
    }

    public PropertyInfo getPropertyInfo(GetCommand command) {
        ConfigurationUtils.validateCommand(command);
        // Property info from the wrapped configuration wins; the defaults supply it only when the
        // wrapped configuration has none.
        PropertyInfo pi = configuration.getPropertyInfo(command);
        return (pi == null) ? defaults.getPropertyInfo(command) : pi;
    }

    public InputStream getPropertyAsStream(GetCommand command) {
        ConfigurationUtils.validateCommand(command);
        InputStream result = null;

        // DEFAULT_ONLY skips the wrapped configuration and NO_DEFAULT skips the defaults. Any
        // other strategy tries the wrapped configuration first and the defaults on null.
        if (command.getDefaultFallbackStrategy() != DefaultFallbackStrategy.DEFAULT_ONLY) {
            result = configuration.getPropertyAsStream(command);
        }

        if ((result == null) && (command.getDefaultFallbackStrategy() != DefaultFallbackStrategy.NO_DEFAULT)) {
            // The command is a mutable object owned by the caller. Its scope fallback is restored
            // in finally even if the defaults lookup throws, so the caller never sees DOMAIN_USER
            // left behind.
            final ScopeFallbackStrategy original = command.getScopeFallbackStrategy();
            command.setScopeFallbackStrategy(ScopeFallbackStrategy.DOMAIN_USER); // make sure that we just
            // fallback on domain and user level

            try {
                result = defaults.getPropertyAsStream(command);
            } finally {
                command.setScopeFallbackStrategy(original);
            }
        }

        return result;
    }

    public <T> T getProperty(GetCommand command) {
        ConfigurationUtils.validateCommand(command);
        T result = null;

        // Same two-stage lookup as getPropertyAsStream, but it returns the property value.
        if (command.getDefaultFallbackStrategy() != DefaultFallbackStrategy.DEFAULT_ONLY) {
            result = configuration.getProperty(command);
        }

        if ((result == null) && (command.getDefaultFallbackStrategy() != DefaultFallbackStrategy.NO_DEFAULT)) {
            final ScopeFallbackStrategy original = command.getScopeFallbackStrategy();
            command.setScopeFallbackStrategy(ScopeFallbackStrategy.DOMAIN_USER); // make sure that we just
            // fallback on domain and user level

            try {
                result = defaults.getProperty(command);
            } finally {
                command.setScopeFallbackStrategy(original);
            }
        }

        return result;
    }


    public Set<String> listProperties(Scope scope, String namePrefix) {
        // The names from the defaults and from the wrapped configuration are unioned. A name found
        // in both appears once, and the TreeSet orders names by natural String order.
        Set<String> names = new TreeSet<String>(defaults.listProperties(scope, namePrefix));
        names.addAll(configuration.listProperties(scope, namePrefix));
        return Collections.unmodifiableSet(names);
    }

    public Set<String> listProperties(String namePrefix) {
        Set<String> names = new TreeSet<String>(defaults.listProperties(namePrefix));
        names.addAll(configuration.listProperties(namePrefix));
        return Collections.unmodifiableSet(names);
    }

    public Set<String> listProperties(ListCommand command) {
        Set<String> names = new TreeSet<String>();
        // Unlike the getters, listing collects names from both sources whenever the strategy
        // allows it, not only when the first source is empty.
        if (command.getDefaultFallbackStrategy() != DefaultFallbackStrategy.NO_DEFAULT) {
            final ScopeFallbackStrategy original = command.getScopeFallbackStrategy();
            command.setScopeFallbackStrategy(ScopeFallbackStrategy.DOMAIN_USER); // make sure that we just
            // fallback on domain and user level

            try {
                names.addAll(defaults.listProperties(command));
            } finally {
                command.setScopeFallbackStrategy(original);
            }
        }
        if (command.getDefaultFallbackStrategy() != DefaultFallbackStrategy.DEFAULT_ONLY) {
            names.addAll(configuration.listProperties(command));
        }

        return Collections.unmodifiableSet(names);
    }

    public Set<String> listStringProperties(String namePrefix) {
        Set<String> names = new TreeSet<String>(defaults.listStringProperties(namePrefix));
        names.addAll(configuration.listStringProperties(namePrefix));
        return Collections.unmodifiableSet(names);
    }

}
