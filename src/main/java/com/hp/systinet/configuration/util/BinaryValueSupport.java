package com.hp.systinet.configuration.util;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.PropertyType;
import com.hp.systinet.configuration.file.L10nConfigurationFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns property values into an inline string or typed bytes, and typed bytes back into values.
 */
public final class BinaryValueSupport {

    private BinaryValueSupport() {
    }

    /**
     * A value as an inline string ({@code sValue}), or as bytes ({@code bValue}) of a type.
     */
    public static class Serialized {
        public String sValue;
        public PropertyType bType;
        public byte[] bValue;
    }

    /**
     * A String stays inline; bytes, streams and held values keep their bytes; any other object
     * is serialized.
     */
    public static Serialized serialize(String name, Object value) {
        Serialized result = new Serialized();
        if (value instanceof String) {
            result.sValue = (String) value;
        } else if (value instanceof byte[]) {
            result.bType = PropertyType.BINARY;
            result.bValue = (byte[]) value;
        } else if (value instanceof InputStreamWrapper) {
            result.bType = PropertyType.BINARY;
            result.bValue = ((InputStreamWrapper) value).getData();
        } else if (value instanceof BinaryValueHolderImpl) {
            result.bType = ((BinaryValueHolderImpl) value).getType();
            result.bValue = ((BinaryValueHolderImpl) value).getData();
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                throw new ConfigurationException(new L10nConfigurationFile("configuration.error-converting-bvalue", name), e);
            }
            result.bType = PropertyType.SERIALIZABLE;
            result.bValue = bytes.toByteArray();
        }
        return result;
    }

    /**
     * STRING gives the UTF-8 text, SERIALIZABLE the object, BINARY or null the bytes.
     */
    public static Object deserialize(String name, InputStream stream, PropertyType type) {
        try {
            if (type == PropertyType.SERIALIZABLE) {
                return new ObjectInputStream(stream).readObject();
            }
            byte[] data = new InputStreamWrapper(stream).getData();
            return (type == PropertyType.STRING) ? new String(data, StandardCharsets.UTF_8) : data;
        } catch (IOException | ClassNotFoundException e) {
            throw new ConfigurationException(new L10nConfigurationFile("configuration.error-converting-bvalue", name), e);
        }
    }

    /**
     * A file name relative to dir, made from the property name and the type, not yet taken.
     */
    public static String createFileName(File dir, String name, PropertyType type) {
        String base = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = '.' + (type == null ? PropertyType.BINARY : type).getTextRepresentation();
        String fileName = base + extension;
        for (int i = 1; new File(dir, fileName).exists(); i++) {
            fileName = base + '_' + i + extension;
        }
        return fileName;
    }
}
