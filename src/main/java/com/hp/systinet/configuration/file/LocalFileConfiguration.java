package com.hp.systinet.configuration.file;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.filter.PropertyFilter;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

/**
 * Configuration which operates with single configuration file.
 * <p/>
 * The configuration file location is given with the system property
 * {@link #CONFIGURATION_FILE_PROPERTY}.
 * <p/>
 * When the property is not set, the file name of the fallback resource is
 * used. If there is no fallback resource either, a
 * {@link ConfigurationException} is thrown.
 * <p/>
 * The file is loaded only if it exists.
 */
public class LocalFileConfiguration extends FileConfiguration {

    public static final String CONFIGURATION_FILE_PROPERTY = "hpsoa.config.properties";
    private static final Log logger = LogFactory.getLog(LocalFileConfiguration.class);

    public LocalFileConfiguration(Resource fallbackPropertyFile) {
        // resolveFile must be static because it runs as the argument to the superclass
        // constructor, before this object is initialised.
        super(resolveFile(fallbackPropertyFile));

        // The resolved file is loaded only if it exists; a missing file leaves this configuration
        // unloaded instead of failing.
        if (xmlConfiguration.getFile().exists()) {
            load(PropertyFilter.IDENTITY);
        }
    }

    private static File resolveFile(Resource fallbackPropertyFile) {
        String fileName = System.getProperty(CONFIGURATION_FILE_PROPERTY);
        // An empty property value counts as unset and falls through to the fallback resource.
        if (fileName == null || fileName.length() == 0) {
            if (fallbackPropertyFile == null) {
                throw new ConfigurationException(new L10nConfigurationFile("configuration.properties.property-missing"));
            }
            // Only the fallback resource's file name is kept, so the File resolves relative to the
            // working directory.
            fileName = fallbackPropertyFile.getFilename();
            logger.warn(new L10nConfigurationFile("configuration.using.fallback", fileName));
        } else {
            logger.info(new L10nConfigurationFile("configuration.using.file", fileName));
        }
        return new File(fileName);
    }

}
