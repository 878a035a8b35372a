package com.elrorio.filetransfer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The keystore of a WebDAV site. While a connection is open, HTTPS connections offer its keys as the client
 * certificate and trust the certificates it holds; without a keystore the platform defaults apply. The factory
 * stays registered while any connection that registered it is open.
 */
public class CertificateStore {

    private static final String SCHEME = "https";

    private static int openCount;

    private KeyStore keyStore;
    private char[] password;
    private boolean opened;

    public void loadKeyStore(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    public void loadKeyStore(KeyStore keyStore) {
        loadKeyStore(keyStore, new char[0]);
    }

    /** Registers the HTTPS socket factory built on the keystore, for connections to the given host. */
    public void open(String host) throws GeneralSecurityException {
        if (keyStore == null) {
            return;
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        synchronized (CertificateStore.class) {
            Protocol.registerProtocol(SCHEME, new Protocol(SCHEME, new SocketFactory(context.getSocketFactory()), 443));
            if (!opened) {
                opened = true;
                openCount++;
            }
        }
    }

    /** Puts back the platform's HTTPS socket factory once no connection needs this one. */
    public void close(String host) {
        synchronized (CertificateStore.class) {
            if (opened) {
                opened = false;
                if (--openCount == 0) {
                    Protocol.unregisterProtocol(SCHEME);
                }
            }
        }
    }

    public CertificateStore copy() {
        CertificateStore copy = new CertificateStore();
        copy.loadKeyStore(keyStore, password);
        return copy;
    }

    private static class SocketFactory implements SecureProtocolSocketFactory {

        private final SSLSocketFactory factory;

        SocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return factory.createSocket(host, port, localAddress, localPort);
        }

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                                   HttpConnectionParams params) throws IOException {
            return createSocket(host, port, localAddress, localPort);
        }

        public Socket createSocket(String host, int port) throws IOException {
            return factory.createSocket(host, port);
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return factory.createSocket(socket, host, port, autoClose);
        }
    }
}
