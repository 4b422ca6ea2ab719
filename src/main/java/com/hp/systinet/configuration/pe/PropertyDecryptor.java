/*
 * Load-time filter, the counterpart of PropertyEncryptor. A marked string is Base64-decoded into
 * salt, IV and cipher text. The key is derived from the passphrase and salt, and the text is
 * decrypted with AES-GCM.
 */
package com.hp.systinet.configuration.pe;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.file.L10nConfigurationFile;
import com.hp.systinet.configuration.filter.PropertyFilter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decrypts the values that {@link PropertyEncryptor} marked; other values pass unchanged. A value
 * that can't be decrypted fails, or, when errors are ignored, is logged and dropped.
 */
public class PropertyDecryptor implements PropertyFilter {

    private static final Log log = LogFactory.getLog(PropertyDecryptor.class);

    /**
     * When false, cipher receives a null password and throws, so every marked value either fails
     * or is dropped.
     */
    private final boolean passphraseSet;
    private final EncryptionPasswordManager passwordManager;
    private final boolean ignoreErrors;
    private final String source;

    /**
     * @param source where the values come from, for messages
     */
    public PropertyDecryptor(boolean passphraseSet, EncryptionPasswordManager passwordManager,
                             boolean ignoreErrors, String source) {
        this.passphraseSet = passphraseSet;
        this.passwordManager = passwordManager;
        this.ignoreErrors = ignoreErrors;
        this.source = source;
    }

    public Object process(String name, Object value) {
        // Null, non-string values and unmarked strings pass untouched.
        if (!(value instanceof String) || !((String) value).startsWith(PropertyEncryptor.MARK)) {
            return value;
        }
        // Layout of the decoded bytes: salt at 0 to 15, IV at 16 to 27, cipher text from 28 to the
        // end, so ivEnd is 16 + 12 = 28.
        int ivEnd = PropertyEncryptor.SALT_LENGTH + PropertyEncryptor.IV_LENGTH;
        try {
            // Invalid Base64 throws IllegalArgumentException. Decoded data shorter than 28 bytes
            // fails in the copies or in doFinal with IndexOutOfBoundsException or
            // IllegalArgumentException. All of these are caught below.
            byte[] data = Base64.getDecoder().decode(((String) value).substring(PropertyEncryptor.MARK.length()));
            Cipher cipher = PropertyEncryptor.cipher(Cipher.DECRYPT_MODE,
                    passphraseSet ? passwordManager.getPassword() : null,
                    Arrays.copyOfRange(data, 0, PropertyEncryptor.SALT_LENGTH),
                    Arrays.copyOfRange(data, PropertyEncryptor.SALT_LENGTH, ivEnd));
            // A wrong passphrase or altered text fails the GCM tag check with a
            // GeneralSecurityException.
            return new String(cipher.doFinal(data, ivEnd, data.length - ivEnd), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | IndexOutOfBoundsException e) {
            // The message names the property and its source but never the value.
            L10nConfigurationFile message = new L10nConfigurationFile("configuration.pe.error-decrypting", name, source);
            // Returning null makes PropertyFilter drop the property instead of keeping the
            // encrypted text.
            if (ignoreErrors) {
                log.warn(message, e);
                return null;
            }
            throw new ConfigurationException(message, e);
        }
    }
}
