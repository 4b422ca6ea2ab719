package com.hp.systinet.configuration.strategy;

/**
 * Whether a configuration with defaults reads its defaults.
 */
public enum DefaultFallbackStrategy {
    /** The defaults are used when the configuration has no value. */
    WITH_DEFAULT,
    /** Only the defaults are read. */
    DEFAULT_ONLY,
    /** The defaults are not read. */
    NO_DEFAULT
}
