package com.elrorio.inet.client.protocol;

/**
 * Makes the key of the data cipher.
 */
public interface LoginSettings {

    byte[] createKey(int length);
}
