package com.elrorio.inet.client.protocol.message;

/**
 * Hands the server the data cipher's algorithm and key.
 */
public class KeyRequest extends Request {

    public final String algorithm;
    public final byte[] key;

    public KeyRequest(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key;
    }
}
