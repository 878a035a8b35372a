/*
 * Makes detached signatures over a stream or a byte array, optionally ASCII-armored.
 */
package com.elrorio.crypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes detached signatures.
 */
public interface Signer {

    byte[] sign(InputStream in, boolean armored) throws IOException;

    byte[] sign(byte[] data, boolean armored) throws IOException;
}
