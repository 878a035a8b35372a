package com.elrorio.keystore.storage;

/**
 * Base of the key store readers: the password that opens the store.
 */
public abstract class KeyStoreSourceBase {

    protected final char[] password;

    protected KeyStoreSourceBase(String password) {
        this.password = password.toCharArray();
    }
}
