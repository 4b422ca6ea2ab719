/*
 * Adds password encryption to FileConfiguration by chaining extra filters onto load and save.
 * Loading always adds a PropertyDecryptor after any caller filter. Saving adds a PropertyEncryptor
 * when encryption is enabled, either by the flag or by the configuration's own
 * password.encryption.enabled property. Both filters receive the password manager set through
 * setPasswordManager.
 */
package com.hp.systinet.configuration.file;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.filter.CombinedFilter;
import com.hp.systinet.configuration.filter.PropertyFilter;
import com.hp.systinet.configuration.pe.EncryptionPasswordManager;
import com.hp.systinet.configuration.pe.PropertyDecryptor;
import com.hp.systinet.configuration.pe.PropertyEncryptor;

import java.io.File;

public class EncryptedFileConfiguration extends FileConfiguration {
    private EncryptionPasswordManager passwordManager;
    private boolean encryptionEnabled;

    public EncryptedFileConfiguration(File src) {
        super(src);
    }

    public void setPasswordManager(EncryptionPasswordManager passwordManager) {
        this.passwordManager = passwordManager;
    }

    @Override
    public void load(PropertyFilter filter) throws ConfigurationException {
        load(filter, false);
    }

    public void load(PropertyFilter filter, boolean ignoreDecryptErrors) throws ConfigurationException {
        // Only whether this system property is present is passed to the decryptor, not its value.
        String passphrase = System.getProperty("password.encryption.passphrase");
        PropertyFilter decryptor = new PropertyDecryptor(passphrase != null, passwordManager,
                ignoreDecryptErrors,
                new L10nConfigurationFile("EFC_fromFile", xmlConfiguration.getURL().toExternalForm()).getString());
        // The caller's filter is listed before the decryptor in the CombinedFilter; with no
        // filter, the decryptor is used alone.
        super.load(filter == null ? decryptor : new CombinedFilter(new PropertyFilter[]{filter, decryptor}));
    }

    @Override
    public void save(File file, PropertyFilter filter) {
        super.save(file, addEncryptor(filter));
    }

    @Override
    public void save(PropertyFilter filter) {
        super.save(addEncryptor(filter));
    }

    private PropertyFilter addEncryptor(PropertyFilter filter) {
        PropertyFilter result = filter;
        // The explicit flag decides first; otherwise the current value of
        // password.encryption.enabled is read, and Boolean.valueOf gives false for null or for any
        // text other than true, ignoring case.
        boolean encryptionEnabled = this.encryptionEnabled || Boolean.valueOf((String) getProperty("password.encryption.enabled"));
        if (encryptionEnabled) {
            PropertyFilter encryptor = new PropertyEncryptor(passwordManager);
            result = result == null ? encryptor : new CombinedFilter(new PropertyFilter[]{filter, encryptor});
        }
        return result;
    }

    public void setEncryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
    }

}
