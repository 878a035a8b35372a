/*
 * Exercises PgpFactory with two RSA key rings, alice and bob, built once for the whole class with
 * Bouncy Castle, each secret key locked with PASS. Messages are encrypted to alice's public key
 * and decrypted with her secret key, and may be signed by bob and checked against a given public
 * ring. The tests cover file and byte encryption, armored output, embedded, uncompressed one-pass
 * and detached signatures, tampered ciphertext, an output target that fails late, and key
 * certification.
 */
package com.elrorio.c.pgp;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.*;
import com.elrorio.crypto.EncryptionException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Iterator;

import static org.junit.jupiter.api.Assertions.*;

class PgpFactoryTest {

    static final char[] PASS = "secret".toCharArray();
    /**
     * The 18-byte line repeated 50 times gives 900 bytes.
     */
    static final byte[] DATA = "some file content\n".repeat(50).getBytes(StandardCharsets.UTF_8);
    static final PgpFactory factory = new PgpFactory();
    static PGPKeyRingGenerator alice, bob;

    @TempDir
    File dir;

    @BeforeAll
    static void makeKeyRings() throws Exception {
        alice = keyRing("alice");
        bob = keyRing("bob");
    }

    static PGPKeyRingGenerator keyRing(String userId) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        kpg.initialize(1024);
        PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, kpg.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        // The ring has one RSA_GENERAL master key for the given user ID. It carries a SHA-256
        // positive self-certification, and its secret part is encrypted with AES-256 under PASS,
        // using a SHA-1 checksum.
        return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, userId, sha1, null, null,
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).setProvider("BC").build(PASS));
    }

    /**
     * Builds the secret ring from the generator each time it is called, then unlocks its master
     * key with PASS.
     */
    static PGPPrivateKey privateKey(PGPKeyRingGenerator ring) throws Exception {
        return ring.generateSecretKeyRing().getSecretKey()
                .extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(PASS));
    }

    static byte[] decrypt(byte[] message, PGPPublicKeyRing signers) throws Exception {
        return decrypt(new ByteArrayInputStream(message), signers);
    }

    /**
     * Always decrypts as alice. signers is the ring a signature is checked against; tests of
     * unsigned messages pass null. The decrypted stream is read to the end before
     * try-with-resources closes it.
     */
    static byte[] decrypt(InputStream message, PGPPublicKeyRing signers) throws Exception {
        try (InputStream in = factory.createSecretKeyHandler(alice.generateSecretKeyRing(), PASS, signers)
                .decrypt(message)) {
            return in.readAllBytes();
        }
    }

    @Test
    void encryptsFileToPublicKeyAndDecryptsWithSecretKey() throws Exception {
        File plain = new File(dir, "plain.txt"), encrypted = new File(dir, "plain.pgp");
        Files.write(plain.toPath(), DATA);
        factory.createMessageProcessor(alice.generatePublicKeyRing().getPublicKey(), null, "alice", true, true, true)
                .encryptFile(plain, encrypted);
        assertArrayEquals(DATA, decrypt(Files.readAllBytes(encrypted.toPath()), null));
    }

    @Test
    void armorFlagArmorsTheOutput() throws Exception {
        byte[] message = factory.createMessageProcessor(alice.generatePublicKeyRing().getPublicKey(), null, "alice",
                false, true, false).encryptBytes(DATA);
        // Armored output is ASCII text that opens with this header line, so the check needs only
        // the first bytes.
        assertTrue(new String(message, StandardCharsets.US_ASCII).startsWith("-----BEGIN PGP MESSAGE-----"));
    }

    @Test
    void encryptsAndSignsThenDecryptionVerifiesTheSignature() throws Exception {
        byte[] message = factory.createMessageProcessor(alice.generatePublicKeyRing().getPublicKey(), privateKey(bob),
                "bob", true, false, true).encryptBytes(DATA);
        // Verifying against bob's ring, the signer's ring, must succeed and return the plain data.
        assertArrayEquals(DATA, decrypt(message, bob.generatePublicKeyRing()));
        // Alice did not sign, so checking against her ring must fail with IOException.
        assertThrows(IOException.class, () -> decrypt(message, alice.generatePublicKeyRing()));
        // read from a file, the signature that follows the data is read before the file is closed
        byte[] large = "some file content\n".repeat(5000).getBytes(StandardCharsets.UTF_8);
        // The larger message is 18 × 5000 = 90,000 bytes, a hundred times DATA, and is decrypted
        // from a file stream rather than from memory.
        File file = new File(dir, "signed.pgp");
        Files.write(file.toPath(), factory.createMessageProcessor(alice.generatePublicKeyRing().getPublicKey(), privateKey(bob),
                "bob", true, false, true).encryptBytes(large));
        assertArrayEquals(large, decrypt(new FileInputStream(file), bob.generatePublicKeyRing()));
    }

    @Test
    void signedUncompressedMessageDecryptsAndVerifiesTheSignature() throws Exception {
        // built here: the project's encryptor always wraps the literal data in a compressed data packet
        PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(
                new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(true).setProvider("BC"));
        // Encrypts to alice's public key with AES-256 and an integrity packet, mirroring what
        // PgpFactory's decryptor expects.
        encryptor.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(alice.generatePublicKeyRing().getPublicKey())
                .setProvider("BC"));
        PGPSignatureGenerator signer = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider("BC"));
        // A binary-document signature by bob, computed only over the bytes passed to update.
        signer.init(PGPSignature.BINARY_DOCUMENT, privateKey(bob));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // The packet order inside the encrypted stream is one-pass signature header, literal data,
        // then the signature, with no compressed packet around them. The buffer is 1 << 10 = 1024
        // bytes.
        try (OutputStream encrypted = encryptor.open(message, new byte[1 << 10])) {
            signer.generateOnePassVersion(false).encode(encrypted);
            // The literal stream is closed before the signature is generated, so the literal
            // packet ends before the signature packet follows it.
            try (OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "plain.txt",
                    DATA.length, new Date())) {
                literal.write(DATA);
            }
            // The literal data generator does not feed the signer, so DATA is given to it
            // separately here.
            signer.update(DATA);
            signer.generate().encode(encrypted);
        }
        assertArrayEquals(DATA, decrypt(message.toByteArray(), bob.generatePublicKeyRing()));
    }

    @Test
    void aTargetThatFillsUpWhileTheLastPacketsAreWrittenFailsTheEncryption() {
        // Accepts 300 bytes and throws on the 301st, so the failure comes partway through writing
        // the message. encrypt must report it as EncryptionException rather than finish quietly.
        OutputStream full = new OutputStream() {
            int written;
            @Override
            public void write(int b) throws IOException {
                if (++written > 300) throw new IOException("no space left");
            }
        };
        assertThrows(EncryptionException.class, () -> factory.createMessageProcessor(alice.generatePublicKeyRing().getPublicKey(),
                null, "alice", false, false, true).encrypt(new ByteArrayInputStream(DATA), full));
    }

    @Test
    void changedCiphertextFailsTheIntegrityCheck() throws Exception {
        byte[] message = factory.createMessageProcessor(alice.generatePublicKeyRing().getPublicKey(), null, "alice",
                false, false, true).encryptBytes(DATA);
        message[message.length / 2] ^= 1;  // inside the encrypted literal data
        // Decryption must notice the flipped bit and throw IOException instead of returning
        // altered data.
        assertThrows(IOException.class, () -> decrypt(message, null));
    }

    @Test
    void detachedSignatureVerifiesOnlyUnchangedData() throws Exception {
        // Bob signs DATA into a detached signature, which must verify against his public ring.
        // After bit 0 of byte 3 is flipped in a copy, verification must throw IOException.
        byte[] signature = factory.createSigner(privateKey(bob), "bob").sign(new ByteArrayInputStream(DATA), true);
        factory.createVerifier(bob.generatePublicKeyRing()).verify(DATA, signature);
        byte[] changed = DATA.clone();
        changed[3] ^= 1;
        assertThrows(IOException.class, () -> factory.createVerifier(bob.generatePublicKeyRing()).verify(changed, signature));
    }

    @Test
    void certifiedKeyCarriesTheCertification() throws Exception {
        PGPPublicKey key = alice.generatePublicKeyRing().getPublicKey();
        // Bob's decryptor certifies alice's key. The returned key must carry, on user ID "alice",
        // a positive certification by bob's key ID that verifies.
        PGPPublicKey certified = factory.createDecryptor(privateKey(bob)).certify(key);
        PGPPublicKey bobKey = bob.generatePublicKeyRing().getPublicKey();
        boolean found = false;
        // Only signatures from bob's key ID with the positive-certification type are checked.
        // found is ORed, so one valid match is enough.
        for (Iterator<PGPSignature> it = certified.getSignaturesForID("alice"); it.hasNext(); ) {
            PGPSignature sig = it.next();
            if (sig.getKeyID() == bobKey.getKeyID() && sig.getSignatureType() == PGPSignature.POSITIVE_CERTIFICATION) {
                sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), bobKey);
                found |= sig.verifyCertification("alice", key);
            }
        }
        assertTrue(found);
    }
}
