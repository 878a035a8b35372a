/*
 * Holds the socket that a connection was made on and returns it unchanged.
 */
package com.elrorio.util.net.socket;

import java.net.Socket;

/**
 * A connected TCP socket.
 */
public class NetConnection {

    private final Socket socket;

    public NetConnection(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }
}
