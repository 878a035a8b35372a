/*
 * Base of the SOCKS handshakes. connect opens a plain socket to the proxy and passes its input to
 * the subclass's request, which writes the handshake through that same socket. request returns
 * only when the proxy has agreed to relay to host:port. setCredentials must be called before
 * connect for a user or password to be sent.
 */
package com.elrorio.inet.encoding2;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A connection made through a SOCKS proxy. */
abstract class ProxyConnection {
    protected final String proxyHost;
    protected final int proxyPort;
    protected String user;
    protected String password;
    protected Socket socket;

    ProxyConnection(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    Socket getSocket() {
        return socket;
    }

    /** Opens the proxy socket, then asks the proxy for host:port. */
    void connect(Object context, String host, int port, long timeout) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(proxyHost, proxyPort), (int) timeout);
        // On a failed handshake the socket is closed before the exception is rethrown, so the
        // caller is not left with a half-open proxy connection; getSocket still returns that
        // closed socket.
        try {
            request(new DataInputStream(socket.getInputStream()), host, port);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    protected abstract void request(DataInputStream in, String host, int port) throws IOException;
}
