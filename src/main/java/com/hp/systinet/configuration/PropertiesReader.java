package com.hp.systinet.configuration;

import java.util.Properties;

/**
 * Gives configuration properties as {@link Properties}.
 */
public interface PropertiesReader {

    Properties getProperties();
}
