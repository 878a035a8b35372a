package com.elrorio.ftpapplet.transfer;

import java.security.KeyStore;

/** The client-certificate key store chosen in the key store form, with its password. */
public class KeyStoreHolder {

    private static KeyStore keyStore;
    private static char[] password;

    public static synchronized void setKeyStore(KeyStore store, char[] storePassword) {
        keyStore = store;
        password = storePassword;
    }
}
