package com.hp.systinet.configuration.pe;

import com.google.common.primitives.Bytes;
import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.file.L10nConfigurationFile;
import com.hp.systinet.configuration.filter.PropertyFilter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the string value of each property whose name ends with "password" (in any case)
 * into {@link #MARK} followed by the Base64 of a random salt, a random IV and the AES-GCM cipher
 * text, under a key derived from the passphrase. Other values and marked values pass unchanged.
 */
public class PropertyEncryptor implements PropertyFilter {

    static final String MARK = "{ENC}";
    static final int SALT_LENGTH = 16;
    static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 10000;

    private final EncryptionPasswordManager passwordManager;
    private final SecureRandom random = new SecureRandom();

    public PropertyEncryptor(EncryptionPasswordManager passwordManager) {
        this.passwordManager = passwordManager;
    }

    public Object process(String name, Object value) {
        if (!(value instanceof String) || ((String) value).startsWith(MARK)
                || !name.toLowerCase(Locale.ROOT).endsWith("password")) {
            return value;
        }
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, passwordManager.getPassword(), salt, iv)
                    .doFinal(((String) value).getBytes(StandardCharsets.UTF_8));
            return MARK + Base64.getEncoder().encodeToString(Bytes.concat(salt, iv, encrypted));
        } catch (GeneralSecurityException e) {
            throw new ConfigurationException(new L10nConfigurationFile("configuration.pe.error-encrypting", name), e);
        }
    }

    /**
     * AES-GCM cipher with the key derived from the password and salt; a null password fails.
     */
    static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        if (password == null) {
            throw new GeneralSecurityException("no passphrase");
        }
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
