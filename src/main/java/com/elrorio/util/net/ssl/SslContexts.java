package com.elrorio.util.net.ssl;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes SSL contexts from a key store.
 */
public final class SslContexts {

    /** The platform's trusted certificates. */
    public static final TrustManager[] DEFAULT_TRUST = null;

    private SslContexts() {
    }

    /**
     * @param protocol the SSLContext protocol
     * @param keyStore the keys to present, or null
     * @param password the key store's password
     * @param trust the trust managers, {@link #DEFAULT_TRUST} for the platform's
     * @param trustKeyStore whether the key store's certificates are trusted as well
     */
    public static SSLContext create(String protocol, KeyStore keyStore, String password, TrustManager[] trust,
                                    boolean trustKeyStore) throws Exception {
        KeyManager[] keys = null;
        if (keyStore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password != null ? password.toCharArray() : new char[0]);
            keys = kmf.getKeyManagers();
            if (trustKeyStore && trust == DEFAULT_TRUST) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                trust = tmf.getTrustManagers();
            }
        }
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(keys, trust, null);
        return context;
    }
}
