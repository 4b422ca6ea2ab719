package com.hp.systinet.configuration;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized message: a key of a resource bundle and the arguments of its text.
 */
public abstract class L10nConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] arguments;

    protected L10nConfiguration(String key) {
        this(key, new Object[0]);
    }

    protected L10nConfiguration(String key, Object... arguments) {
        this.key = key;
        this.arguments = arguments;
    }

    protected abstract ResourceBundle getBundle(Locale locale);

    /**
     * The bundle's text for the key in the default locale, formatted with the arguments.
     */
    public String getString() {
        Locale locale = Locale.getDefault();
        return new MessageFormat(getBundle(locale).getString(key), locale).format(arguments);
    }

    @Override
    public String toString() {
        return getString();
    }
}
