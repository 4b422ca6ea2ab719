/*
 * Localizable exception message for this package, whose keys are looked up in a resource bundle
 * next to this class.
 */
package com.hp.systinet.configuration.file;

import com.hp.systinet.configuration.L10nConfiguration;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * L10nConfigurationFile
 * <p/>
 * L10n (localizable exception) for com.hp.systinet.configuration.file package
 */
public class L10nConfigurationFile extends L10nConfiguration {
    private static final long serialVersionUID = 2471676368374177357L;

    /**
     * The base name is this package plus ".messages"; locale variants are found by
     * ResourceBundle's usual lookup.
     */
    private static final String BUNDLE_NAME = L10nConfigurationFile.class.getPackage().getName() + ".messages";

    public L10nConfigurationFile(String key) {
        super(key);
    }

    public L10nConfigurationFile(String key, Object... arguments) {
        super(key, arguments);
    }

    /**
     * Loaded fresh per requested locale through the standard ResourceBundle cache.
     */
    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}
