package com.elrorio.inet.ssh.transport;

import java.security.MessageDigest;
import java.util.Arrays;

/** Derives the session keys from the shared secret K and the exchange hash H (RFC 4253, 7.2). */
public class KeyCreator {

    private final byte[] sharedSecret;
    private final byte[] exchangeHash;
    private final MessageDigest digest;

    /** @param sharedSecret K, already encoded as mpint */
    public KeyCreator(byte[] sharedSecret, byte[] exchangeHash, MessageDigest digest) {
        this.sharedSecret = sharedSecret;
        this.exchangeHash = exchangeHash;
        this.digest = digest;
    }

    /** H, which is also the session id of the first key exchange. */
    public byte[] getExchangeHash() {
        return exchangeHash;
    }

    /** The key for letter 'A'..'F', of the given length. */
    public byte[] createKey(char letter, byte[] sessionId, int length) {
        digest.reset();
        digest.update(sharedSecret);
        digest.update(exchangeHash);
        digest.update((byte) letter);
        digest.update(sessionId);
        byte[] key = digest.digest();
        while (key.length < length) {
            digest.update(sharedSecret);
            digest.update(exchangeHash);
            digest.update(key);
            byte[] more = digest.digest();
            byte[] joined = Arrays.copyOf(key, key.length + more.length);
            System.arraycopy(more, 0, joined, key.length, more.length);
            key = joined;
        }
        return Arrays.copyOf(key, length);
    }
}
