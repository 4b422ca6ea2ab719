package com.hp.systinet.configuration;

/**
 * Unchecked failure of a configuration operation; its message is the localized text.
 */
public class ConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(L10nConfiguration message) {
        super(message.getString());
    }

    public ConfigurationException(L10nConfiguration message, Throwable cause) {
        super(message.getString(), cause);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
