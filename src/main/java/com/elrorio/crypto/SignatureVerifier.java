package com.elrorio.crypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks detached signatures; a bad signature is an IOException.
 */
public interface SignatureVerifier {

    void verify(InputStream data, byte[] signature) throws IOException;

    void verify(byte[] data, byte[] signature) throws IOException;
}
