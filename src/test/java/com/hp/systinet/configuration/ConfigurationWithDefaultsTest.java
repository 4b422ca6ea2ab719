/*
 * Checks that a configuration with defaults answers from the wrapped configuration first and from
 * an ordered array of default resources after it. One resource points at a file that does not
 * exist, and no error is expected for it. The expected values show that the file under
 * extensions-lib wins for name over both a.xml and b.xml. Per-command fallback strategies select
 * wrapped-only or default-only answers. Listing merges names from both sources, and writes go to
 * the wrapped configuration.
 */
package com.hp.systinet.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.file.FileConfiguration;
import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.strategy.DefaultFallbackStrategy;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ConfigurationWithDefaultsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the properties in a configuration root element and creates parent folders, so nested
     * paths such as extensions-lib/x.xml can be written.
     */
    private Resource write(String path, String properties) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<configuration>" + properties + "</configuration>");
        return new FileSystemResource(file);
    }

    @Test
    public void readsDefaultsBehindTheConfiguration() throws Exception {
        FileConfiguration wrapped = new FileConfiguration();
        wrapped.setProperty("own", "mine");
        ConfigurationWithDefaults cfg = new ConfigurationWithDefaults();
        cfg.setConfiguration(wrapped);
        cfg.setDefaultLocations(new Resource[]{
                write("a.xml", "<property name=\"name\" value=\"a\"/><property name=\"own\" value=\"a\"/>"),
                write("extensions-lib/x.xml", "<property name=\"name\" value=\"x\"/>"),
                new FileSystemResource(new File(tmp.getRoot(), "missing.xml")),
                write("b.xml", "<property name=\"name\" value=\"b\"/><property name=\"only\" value=\"b\"/>")});

        // Expects x although a.xml comes first and b.xml last, so among the defaults the
        // extensions-lib file takes precedence.
        assertEquals("x", cfg.getProperty("name"));
        // own is set on the wrapped configuration, so it beats the a.xml default.
        assertEquals("mine", cfg.getProperty("own"));
        Scope sales = ConfigurationScopeFactory.instance().getUserScope("ann", "sales");
        assertEquals("b", cfg.getProperty(sales, "only"));
        GetCommand only = new GetCommand(sales, "only");
        assertEquals("b", cfg.getProperty(only));
        assertEquals(PropertyType.STRING, cfg.getPropertyInfo(only).getType());
        assertArrayEquals(new byte[]{'b'}, cfg.getPropertyAsStream(only).readAllBytes());
        // NO_DEFAULT asks only the wrapped configuration, which has no entry for only, so both the
        // value and the stream are null.
        only.setDefaultFallbackStrategy(DefaultFallbackStrategy.NO_DEFAULT);
        assertNull(cfg.getProperty(only));
        assertNull(cfg.getPropertyAsStream(only));
        GetCommand own = new GetCommand(sales, "own");
        // DEFAULT_ONLY skips the wrapped value mine and returns the a.xml value.
        own.setDefaultFallbackStrategy(DefaultFallbackStrategy.DEFAULT_ONLY);
        assertEquals("a", cfg.getProperty(own));

        // Each name appears once, in sorted order, whether it comes from the wrapped
        // configuration, the defaults or both.
        assertEquals(List.of("name", "only", "own"), List.copyOf(cfg.listProperties("")));
        assertEquals(List.of("name", "only", "own"), List.copyOf(cfg.listStringProperties("")));
        cfg.setProperty("name", "changed");
        // The write lands in the wrapped configuration rather than in any default file.
        assertEquals("changed", wrapped.getProperty("name"));
    }
}
