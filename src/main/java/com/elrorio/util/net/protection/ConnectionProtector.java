package com.elrorio.util.net.protection;

import java.io.IOException;
import java.net.Socket;

/**
 * Protects a connected socket, for instance with TLS.
 */
public interface ConnectionProtector {

    ConnectionProtector NONE = socket -> socket;

    Socket protect(Socket socket) throws IOException;
}
