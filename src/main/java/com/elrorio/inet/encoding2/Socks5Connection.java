/*
 * Performs the SOCKS5 handshake. It offers two methods, no authentication and user name with
 * password, and authenticates when the proxy picks the latter. It then sends a connect request by
 * domain name, so the proxy resolves the host. Finally it reads past the bound address in the
 * reply.
 */
package com.elrorio.inet.encoding2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/** SOCKS5 connect, with user name and password authentication when the proxy asks for it. */
class Socks5Connection extends ProxyConnection {

    Socks5Connection(String proxyHost, int proxyPort) {
        super(proxyHost, proxyPort);
    }

    @Override
    protected void request(DataInputStream in, String host, int port) throws IOException {
        OutputStream out = socket.getOutputStream();
        // Version 5, offering two methods: 0 (none) and 2 (user name and password).
        out.write(new byte[] {5, 2, 0, 2});
        byte[] reply = new byte[2];
        in.readFully(reply);
        // When the proxy picks method 2, the client sends version 1 with a length-prefixed user
        // and password and requires status 0 back.
        if (reply[1] == 2) {
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(1);
            writeString(auth, user);
            writeString(auth, password);
            out.write(auth.toByteArray());
            in.readFully(reply);
            if (reply[1] != 0) {
                throw new IOException("SOCKS5 auth " + reply[1]);
            }
        } else if (reply[1] != 0) {
            throw new IOException("SOCKS5 method " + reply[1]);
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Version 5, command 1 (connect), reserved 0, address type 3 (domain name), so the host
        // goes out unresolved.
        request.write(new byte[] {5, 1, 0, 3});
        writeString(request, host);
        request.write(new byte[] {(byte) (port >> 8), (byte) port});
        out.write(request.toByteArray());
        byte[] head = new byte[4];
        in.readFully(head);
        if (head[1] != 0) {
            throw new IOException("SOCKS5 " + head[1]);
        }
        // The bound address length depends on its type: 1 is IPv4 (4 bytes), 4 is IPv6 (16 bytes),
        // and otherwise a length byte comes first; the 2 extra bytes are the bound port, read and
        // discarded.
        int addressLength = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte();
        in.readFully(new byte[addressLength + 2]);
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        // Only the low 8 bits of the length are written, so a 256-byte string gets the prefix 0;
        // getBytes uses the platform charset.
        byte[] bytes = (s == null ? "" : s).getBytes();
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
