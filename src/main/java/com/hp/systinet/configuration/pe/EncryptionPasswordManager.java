package com.hp.systinet.configuration.pe;

/**
 * Gives the passphrase of property encryption, taken from the system property
 * {@link #PASSPHRASE_PROPERTY}.
 */
public class EncryptionPasswordManager {

    public static final String PASSPHRASE_PROPERTY = "password.encryption.passphrase";

    /**
     * The passphrase, or null when the system property is not set.
     */
    public String getPassword() {
        return System.getProperty(PASSPHRASE_PROPERTY);
    }
}
