package com.elrorio.inet.client.protocol;

import com.elrorio.io.crypto.StreamCipher;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The data cipher when no algorithm is set: leaves the data as it is.
 */
public final class PlainCipher implements StreamCipher {

    public static final PlainCipher INSTANCE = new PlainCipher();

    public InputStream encrypt(InputStream source) {
        return source;
    }

    public InputStream decrypt(InputStream source) {
        return source;
    }

    public OutputStream encrypt(OutputStream target) {
        return target;
    }

    public OutputStream decrypt(OutputStream target) {
        return target;
    }
}
