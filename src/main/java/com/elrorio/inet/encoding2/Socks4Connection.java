/*
 * Performs the SOCKS4 connect handshake: the request is built in memory and written in one piece,
 * then the 8-byte reply is read and checked.
 */
package com.elrorio.inet.encoding2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

/** SOCKS4 connect. */
class Socks4Connection extends ProxyConnection {

    Socks4Connection(String proxyHost, int proxyPort) {
        super(proxyHost, proxyPort);
    }

    @Override
    protected void request(DataInputStream in, String host, int port) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Version 4, command 1 (connect), then the port as two big-endian bytes: port 8080 gives
        // 0x1F, 0x90.
        out.write(new byte[] {4, 1, (byte) (port >> 8), (byte) port});
        // The host is resolved on this side, since the request carries a raw address rather than a
        // name.
        out.write(InetAddress.getByName(host).getAddress());
        out.write(user == null ? new byte[0] : user.getBytes());
        out.write(0);
        socket.getOutputStream().write(out.toByteArray());
        byte[] reply = new byte[8];
        in.readFully(reply);
        // Reply code 90 means granted; any other code fails, and the code appears in the message.
        if (reply[1] != 90) {
            throw new IOException("SOCKS4 " + reply[1]);
        }
    }
}
