package com.hp.systinet.configuration.file;

import com.hp.systinet.annotation.NotNull;

/**
 * Resolves property values which are given by a string reference.
 */
public interface ReferenceValueResolver {

    /**
     * Get value for the given reference
     *
     * @param reference reference to be resolved
     * @return value for the reference
     */
    @NotNull
    public byte[] resolvePropertyValue(@NotNull String reference);
}
