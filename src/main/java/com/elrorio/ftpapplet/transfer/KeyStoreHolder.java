package com.elrorio.ftpapplet.transfer;

import java.security.KeyStore;

/** The client-certificate key store chosen in the key store form, with its password (AppContext2.getSecurity()). */
public class KeyStoreHolder {

    private static KeyStore keyStore;
    private static char[] password;

    public static synchronized void setKeyStore(KeyStore store, char[] storePassword) {
        keyStore = store;
        password = storePassword;
    }

    public boolean isKeyStoreEnabled() {
        return keyStore != null;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getPassword() {
        return password == null ? null : new String(password);
    }
}
