/*
 * Fills a new array of the requested length from one shared SecureRandom. A length of 0 gives an
 * empty key, and a negative one throws.
 */
package com.elrorio.inet.client.protocol;

import java.security.SecureRandom;

/**
 * Random keys from a secure random source.
 */
public class DefaultLoginSettings implements LoginSettings {

    private final SecureRandom random = new SecureRandom();

    public byte[] createKey(int length) {
        byte[] key = new byte[length];
        random.nextBytes(key);
        return key;
    }
}
