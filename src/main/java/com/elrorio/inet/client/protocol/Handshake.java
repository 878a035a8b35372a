package com.elrorio.inet.client.protocol;

import com.elrorio.ftpapplet.auth.Credentials;
import com.elrorio.inet.client.protocol.message.KeyRequest;
import com.elrorio.inet.client.protocol.message.LoginRequest;
import com.elrorio.io.crypto.KeyedStreamCipher;
import com.elrorio.io.crypto.StreamCipher;

import java.io.IOException;

/**
 * Logs in on a control connection and agrees the data cipher with the server.
 */
public class Handshake {

    public void negotiate(ProtocolConnection connection, Credentials credentials) throws IOException {
        connection.execute(new LoginRequest(credentials.getUsername(), credentials.getPassword()));
    }

    /**
     * @return the data cipher; with no algorithm, one that leaves the data as it is.
     */
    public StreamCipher authenticate(ProtocolConnection connection, LoginSettings settings, String algorithm,
                                     int keyLength) throws IOException {
        if (algorithm == null || algorithm.isEmpty()) {
            return PlainCipher.INSTANCE;
        }
        byte[] key = settings.createKey(keyLength);
        connection.execute(new KeyRequest(algorithm, key));
        return new KeyedStreamCipher(algorithm, key);
    }
}
