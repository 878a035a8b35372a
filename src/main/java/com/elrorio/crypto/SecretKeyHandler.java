package com.elrorio.crypto;

import java.io.InputStream;

/**
 * Decrypts data with a secret key.
 */
public interface SecretKeyHandler {

    InputStream decrypt(InputStream encrypted);
}
