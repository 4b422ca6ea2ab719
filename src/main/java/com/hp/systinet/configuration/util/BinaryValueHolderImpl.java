/*
 * Holds a typed value as bytes that are either given at construction or read from a URL on first
 * need. getValue rebuilds the value from those bytes on each call, so SERIALIZABLE data gives a
 * new object every time.
 */
package com.hp.systinet.configuration.util;

import com.hp.systinet.configuration.BinaryValueHolder;
import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.PropertyType;
import com.hp.systinet.configuration.file.L10nConfigurationFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Value kept as typed bytes, given or read from a URL on first use.
 */
public class BinaryValueHolderImpl implements BinaryValueHolder {
    private final String name;
    private final URL source;
    private final PropertyType type;
    /**
     * Null until given or loaded, and then cached.
     */
    private byte[] data;

    public BinaryValueHolderImpl(String name, URL source, PropertyType type) {
        this.name = name;
        this.source = source;
        this.type = type;
    }

    public BinaryValueHolderImpl(String name, byte[] data, PropertyType type) {
        // The URL cast is needed because a bare null would match both constructors and not
        // compile.
        this(name, (URL) null, type);
        this.data = data;
    }

    public Object getValue() {
        // A fresh stream per call means repeated calls deserialize again.
        return BinaryValueSupport.deserialize(name, new ByteArrayInputStream(getData()), type);
    }

    PropertyType getType() {
        return type;
    }

    /**
     * The bytes, read from the source URL on the first call.
     */
    byte[] getData() {
        // Only a successful read is cached. After an IOException the field stays null, so the next
        // call reads the URL again.
        if (data == null) {
            try (InputStream in = source.openStream()) {
                data = new InputStreamWrapper(in).getData();
            } catch (IOException e) {
                throw new ConfigurationException(
                        new L10nConfigurationFile("configuration.db.error-loading-bvalue", name, source), e);
            }
        }
        return data;
    }
}
