/*
 * Builds PGP operation objects from key material. The message processor takes a recipient public
 * key and a signing private key, with switches for compression, ASCII armor and integrity
 * checking. The other operations are a decrypting handler from a secret key ring and passphrase, a
 * signer, a verifier over a public key ring, and a certifying decryptor.
 */
package com.elrorio.crypto;

import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

/**
 * Creates the PGP operations: encryption (with signing), decryption, signing, verification and certification.
 */
public interface PgpOperationsFactory {

    PgpMessageProcessor createMessageProcessor(PGPPublicKey recipientKey, PGPPrivateKey privateKey, String signerUserId,
                                               boolean compress, boolean asciiArmor, boolean checkIntegrity)
            throws PgpOperationException;

    SecretKeyHandler createSecretKeyHandler(PGPSecretKeyRing secretKeyRing, char[] passPhrase, PGPPublicKeyRing keyRing);

    Signer createSigner(PGPPrivateKey privateKey, String userId) throws PgpOperationException;

    SignatureVerifier createVerifier(PGPPublicKeyRing publicKeyRing);

    Decryptor createDecryptor(PGPPrivateKey privateKey) throws PgpOperationException;
}
