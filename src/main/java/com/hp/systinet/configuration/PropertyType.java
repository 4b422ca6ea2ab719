package com.hp.systinet.configuration;

/**
 * Kind of a property value, with the text that names it in the configuration file.
 */
public enum PropertyType {
    STRING("string"),
    BINARY("binary"),
    SERIALIZABLE("serializable");

    private final String textRepresentation;

    PropertyType(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getTextRepresentation() {
        return textRepresentation;
    }

    /**
     * The type named by the text; null for null.
     */
    public static PropertyType valueOfTextRepresentation(String text) {
        if (text == null) {
            return null;
        }
        for (PropertyType type : values()) {
            if (type.textRepresentation.equals(text)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown property type: " + text);
    }

    /**
     * A String is STRING, a byte[] is BINARY, any other object SERIALIZABLE.
     */
    public static PropertyType valueOfObjectInstance(Object value) {
        if (value instanceof String) {
            return STRING;
        }
        return (value instanceof byte[]) ? BINARY : SERIALIZABLE;
    }
}
