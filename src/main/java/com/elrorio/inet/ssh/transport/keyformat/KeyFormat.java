package com.elrorio.inet.ssh.transport.keyformat;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/** A public key algorithm: its key and signature blobs (RFC 4253, 6.6). */
public abstract class KeyFormat {

    public static int flag;

    private final String algorithm;

    protected KeyFormat(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public abstract PublicKey getKeyFrom(byte[] blob) throws KeyFormatException;

    public abstract byte[] format(PublicKey key) throws KeyFormatException;

    /** The signature value of an SSH signature blob, in the form the JCE verifies. */
    public abstract byte[] getSignatureFrom(byte[] blob) throws KeyFormatException;

    /** Signs and returns the SSH signature blob. */
    public abstract byte[] sign(byte[] message, PrivateKey key) throws KeyFormatException;

    public abstract void verifySignature(byte[] signature, byte[] data, PublicKey key) throws KeyFormatException;

    public abstract KeyPair generateKeyPair() throws KeyFormatException;
}
