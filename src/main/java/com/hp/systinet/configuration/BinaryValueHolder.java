package com.hp.systinet.configuration;

/**
 * Holds a value that is kept outside the configuration file.
 */
public interface BinaryValueHolder {

    Object getValue();
}
