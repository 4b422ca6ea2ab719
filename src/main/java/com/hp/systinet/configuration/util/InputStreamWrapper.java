package com.hp.systinet.configuration.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The whole content of a stream, read when the wrapper is made.
 */
public class InputStreamWrapper {
    private final byte[] data;

    public InputStreamWrapper(InputStream stream) throws IOException {
        data = stream.readAllBytes();
    }

    public byte[] getData() {
        return data;
    }
}
