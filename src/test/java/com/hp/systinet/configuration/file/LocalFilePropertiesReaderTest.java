/*
 * Checks that the reader exposes a configuration as java.util.Properties: reads and writes go
 * straight to the configuration, the default-value overload still applies, and both name views
 * list the same top-level names, including one just added.
 */
package com.hp.systinet.configuration.file;

import static org.junit.Assert.assertEquals;

import com.hp.systinet.configuration.ConfigurationScopeFactory;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class LocalFilePropertiesReaderTest {

    @Test
    public void viewsTopLevelValuesAsProperties() {
        FileConfiguration cfg = new FileConfiguration("examples/config.xml", true);
        LocalFilePropertiesReader reader = new LocalFilePropertiesReader();
        reader.setCfg(cfg);
        reader.setScopes(ConfigurationScopeFactory.instance());
        Properties properties = reader.getProperties();

        assertEquals("hello", properties.getProperty("greeting"));
        assertEquals("none", properties.getProperty("absent", "none"));
        properties.setProperty("added", "1");
        // The value written through the properties shows up in the configuration itself.
        assertEquals("1", cfg.getProperty("added"));
        Set<String> names = Set.of("greeting", "list", "alias", "timeout", "added");
        assertEquals(names, properties.stringPropertyNames());
        assertEquals(names, Set.copyOf(Collections.list(properties.propertyNames())));
    }
}
