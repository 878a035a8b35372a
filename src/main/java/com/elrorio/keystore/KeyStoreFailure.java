package com.elrorio.keystore;

/**
 * A key store could not be made, read or searched.
 */
public class KeyStoreFailure extends Exception {

    public KeyStoreFailure(Throwable cause) {
        super(cause);
    }
}
