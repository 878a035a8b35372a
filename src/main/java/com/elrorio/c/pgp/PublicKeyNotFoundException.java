package com.elrorio.c.pgp;

/**
 * The key that made a signature is not in the public key ring.
 */
public class PublicKeyNotFoundException extends Exception {

    public PublicKeyNotFoundException(long keyId) {
        super(Long.toHexString(keyId));
    }
}
