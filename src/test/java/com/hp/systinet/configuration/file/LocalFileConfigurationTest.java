/*
 * Checks how a local file configuration picks its file: a system property names it, and without
 * one the fallback resource's file name is looked up in the working directory rather than in the
 * resource's folder. When neither a property nor a fallback is given, construction fails.
 */
package com.hp.systinet.configuration.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.filter.PropertyFilter;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

public class LocalFileConfigurationTest {

    private final File local = new File("local-configuration-test.xml");
    private final File logo = new File("logo.binary");

    @After
    public void cleanUp() {
        System.clearProperty(LocalFileConfiguration.CONFIGURATION_FILE_PROPERTY);
        local.delete();
        logo.delete();
    }

    @Test
    public void loadsTheFileNamedBySystemPropertyOrFallback() throws Exception {
        System.setProperty(LocalFileConfiguration.CONFIGURATION_FILE_PROPERTY, "examples/config.xml");
        assertEquals("hello", new LocalFileConfiguration(null).getProperty("greeting"));
        System.clearProperty(LocalFileConfiguration.CONFIGURATION_FILE_PROPERTY);

        Files.copy(new File("examples/config.xml").toPath(), local.toPath());
        FileSystemResource fallback = new FileSystemResource("elsewhere/" + local.getName());
        // The fallback points into elsewhere, yet the copy in the working directory is what gets
        // read.
        assertEquals("hello", new LocalFileConfiguration(fallback).getProperty("greeting"));
        local.delete();
        // With the local file gone the configuration starts empty instead of failing, and saving
        // then creates the file so a fresh instance reads logo.
        LocalFileConfiguration empty = new LocalFileConfiguration(fallback);
        assertTrue(empty.listProperties("").isEmpty());
        empty.setProperty("logo", new byte[]{1});
        empty.save(PropertyFilter.IDENTITY);
        assertArrayEquals(new byte[]{1}, new LocalFileConfiguration(fallback).<byte[]>getProperty("logo"));

        ConfigurationException e = assertThrows(ConfigurationException.class, () -> new LocalFileConfiguration(null));
        // The message is the localized property-missing text.
        assertEquals(new L10nConfigurationFile("configuration.properties.property-missing").getString(), e.getMessage());
    }
}
