/*
 * Turns an already connected plain socket into an SSLSocket made by the context's factory. It
 * applies the configured protocols, cipher suites, client or server mode and client-authentication
 * settings, registers the listener, optionally starts the handshake, and returns the TLS socket
 * for callers to use instead of the plain one.
 */
package com.elrorio.util.net.tls;

import com.elrorio.util.net.protection.ConnectionProtector;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Layers TLS over a connected socket.
 */
public class TlsConnectionProtector implements ConnectionProtector {

    private final SSLContext context;
    private final String[] protocols;
    private final String[] cipherSuites;
    private final boolean wantClientAuth;
    private final boolean needClientAuth;
    private final boolean clientMode;
    private final boolean startHandshake;
    private final HandshakeCompletedListener listener;

    public TlsConnectionProtector(SSLContext context, String[] protocols, String[] cipherSuites,
                                  boolean wantClientAuth, boolean needClientAuth, boolean clientMode,
                                  boolean startHandshake, HandshakeCompletedListener listener) {
        this.context = context;
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
        this.wantClientAuth = wantClientAuth;
        this.needClientAuth = needClientAuth;
        this.clientMode = clientMode;
        this.startHandshake = startHandshake;
        this.listener = listener;
    }

    public Socket protect(Socket socket) throws IOException {
        // The host and port are taken from the connected peer. Passing true for autoClose makes
        // closing the TLS socket close the plain socket under it as well.
        SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(
                socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        // A null array leaves the factory's defaults in place; the same holds for the cipher
        // suites below.
        if (protocols != null) {
            tls.setEnabledProtocols(protocols);
        }
        if (cipherSuites != null) {
            tls.setEnabledCipherSuites(cipherSuites);
        }
        tls.setUseClientMode(clientMode);
        // In SSLSocket, setting need or want replaces the other setting. When need is set it wins;
        // want is applied only when need is not set.
        if (needClientAuth) {
            tls.setNeedClientAuth(true);
        } else {
            tls.setWantClientAuth(wantClientAuth);
        }
        if (listener != null) {
            tls.addHandshakeCompletedListener(listener);
        }
        // When the handshake is not started here, it runs on the first read or write, and the
        // listener fires only then.
        if (startHandshake) {
            tls.startHandshake();
        }
        return tls;
    }
}
