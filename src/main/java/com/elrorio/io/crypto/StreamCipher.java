package com.elrorio.io.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Wraps streams so that what passes through them is encrypted or decrypted. */
public interface StreamCipher {

    InputStream encrypt(InputStream source) throws IOException;

    InputStream decrypt(InputStream source) throws IOException;

    OutputStream encrypt(OutputStream target) throws IOException;

    OutputStream decrypt(OutputStream target) throws IOException;

    /** Decrypts what is read from the stream. */
    default InputStream decodeInput(InputStream source) throws IOException {
        return decrypt(source);
    }

    /** Encrypts what is written to the stream. */
    default OutputStream encodeOutput(OutputStream target) throws IOException {
        return encrypt(target);
    }

    default InputStream decode(InputStream source) throws IOException {
        return decodeInput(source);
    }

    default OutputStream encode(OutputStream target) throws IOException {
        return encodeOutput(target);
    }
}
