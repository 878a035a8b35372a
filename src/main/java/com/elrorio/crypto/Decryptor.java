package com.elrorio.crypto;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * Works with a private key: certifies public keys.
 */
public interface Decryptor {

    PGPPublicKey certify(PGPPublicKey key) throws CertificationException;
}
