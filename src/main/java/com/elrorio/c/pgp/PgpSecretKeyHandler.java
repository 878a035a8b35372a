/*
 * Decrypts PGP data by wrapping each encrypted stream in a new PgpDecryptingInputStream built from
 * the secret key ring, passphrase and public key ring given at construction.
 */
package com.elrorio.c.pgp;

import com.elrorio.crypto.SecretKeyHandler;

import java.io.InputStream;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

/**
 * {@link SecretKeyHandler} that decrypts through a {@link PgpDecryptingInputStream}.
 */
public class PgpSecretKeyHandler implements SecretKeyHandler {

    private final PGPSecretKeyRing secretKeyRing;
    /**
     * The caller's own array is stored, so clearing it afterwards affects every later decrypt
     * call.
     */
    private final char[] passphrase;
    private final PGPPublicKeyRing publicKeyRing;

    public PgpSecretKeyHandler(PGPSecretKeyRing secretKeyRing, char[] passphrase, PGPPublicKeyRing publicKeyRing) {
        this.secretKeyRing = secretKeyRing;
        this.passphrase = passphrase;
        this.publicKeyRing = publicKeyRing;
    }

    public InputStream decrypt(InputStream encrypted) {
        return new PgpDecryptingInputStream(encrypted, secretKeyRing, passphrase, publicKeyRing);
    }
}
