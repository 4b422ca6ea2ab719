package com.hp.systinet.configuration.file;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.configuration.PropertyType;

/**
 *  Callback interface used for processing of external values
 */
public interface ExternalValueProcessor {
    /**
     * Called when value is saved into configuration and impl. wants to persist the content.
     */
    public String onExternalValue(@NotNull String name, @NotNull PropertyType type, @Nullable String refValue, byte[] data);

}
