/*
 * Checks that an encrypted file configuration hides password values in the saved XML and restores
 * them on load, using a passphrase taken from a system property. Encryption is switched on either
 * by a setter or by a property, and each way is saved and reloaded in turn. With a wrong or
 * missing passphrase a normal load fails with a message naming the property and the file. A
 * lenient load instead drops the password and keeps the other values.
 */
package com.hp.systinet.configuration.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.filter.PropertyFilter;
import com.hp.systinet.configuration.pe.EncryptionPasswordManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptedFileConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearPassphrase() {
        System.clearProperty(EncryptionPasswordManager.PASSPHRASE_PROPERTY);
    }

    private static EncryptedFileConfiguration open(File file) {
        // Each configuration gets its own password manager, set before any load or save.
        EncryptedFileConfiguration cfg = new EncryptedFileConfiguration(file);
        cfg.setPasswordManager(new EncryptionPasswordManager());
        return cfg;
    }

    private File saveEncrypted(boolean bySetter) {
        // The passphrase must be set before saving; bySetter picks the setter or the
        // password.encryption.enabled property, both applied after the values are set.
        System.setProperty(EncryptionPasswordManager.PASSPHRASE_PROPERTY, "secret");
        File file = new File(tmp.getRoot(), "enc.xml");
        EncryptedFileConfiguration cfg = open(file);
        cfg.setProperty("db.password", "s3cret");
        cfg.setProperty("db.user", "scott");
        if (bySetter) {
            cfg.setEncryptionEnabled(true);
        } else {
            cfg.setProperty("password.encryption.enabled", "true");
        }
        cfg.save(PropertyFilter.IDENTITY);
        return file;
    }

    @Test
    public void encryptsPasswordsOnSaveAndDecryptsOnLoad() throws Exception {
        for (boolean bySetter : new boolean[]{true, false}) {
            File file = saveEncrypted(bySetter);
            String xml = Files.readString(file.toPath());
            // Only the password is hidden: its plain text is absent while the user name stays
            // readable.
            assertFalse(xml.contains("s3cret"));
            assertTrue(xml.contains("scott"));

            List<Object> seen = new ArrayList<Object>();
            EncryptedFileConfiguration loaded = open(file);
            // The filter sees the password still in its {ENC} form, yet getProperty afterwards
            // returns plain text, so decryption comes after filtering.
            loaded.load((name, value) -> {
                if ("db.password".equals(name)) {
                    seen.add(value);
                }
                return value;
            });
            assertTrue(seen.get(0).toString().startsWith("{ENC}"));
            assertEquals("s3cret", loaded.getProperty("db.password"));
        }
    }

    @Test
    public void failsOrSkipsWithWrongOrMissingPassphrase() {
        File file = saveEncrypted(true);
        for (String passphrase : new String[]{"other", null}) {
            // null clears the property, so the missing passphrase is held to the same expectations
            // as a wrong one.
            if (passphrase == null) {
                clearPassphrase();
            } else {
                System.setProperty(EncryptionPasswordManager.PASSPHRASE_PROPERTY, passphrase);
            }
            ConfigurationException e = assertThrows(ConfigurationException.class,
                    () -> open(file).load(PropertyFilter.IDENTITY));
            assertTrue(e.getMessage(), e.getMessage().contains("db.password") && e.getMessage().contains(file.getName()));

            EncryptedFileConfiguration lenient = open(file);
            // Passing true makes load leave the undecryptable password null instead of throwing,
            // while db.user still loads.
            lenient.load(PropertyFilter.IDENTITY, true);
            assertNull(lenient.getProperty("db.password"));
            assertEquals("scott", lenient.getProperty("db.user"));
        }
    }
}
