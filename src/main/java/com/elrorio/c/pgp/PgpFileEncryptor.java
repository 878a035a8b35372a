/*
 * Implements `Encryptor` on top of `PgpEncryptingOutputStream`. The file, byte array and stream
 * entry points all route into `encryptStream`. It builds one encrypting stream per call from the
 * settings held in the fields, copies the source through it, and closes it so the signature and
 * packet trailers get written. Every exception from those steps is rethrown as
 * `EncryptionException`.
 */
package com.elrorio.c.pgp;

import com.elrorio.crypto.EncryptionException;
import com.elrorio.crypto.Encryptor;
import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * PGP {@link Encryptor} implementation.
 */
public class PgpFileEncryptor implements Encryptor {

    // Fields ---------------------------------------------------------------------------------------------------------

    private final PGPPublicKey publicKey;
    /**
     * Settings stored once and passed unchanged to each `PgpEncryptingOutputStream` this instance
     * creates.
     */
    private final int encryptionAlgorithm;
    /**
     * May be null, in which case output is unsigned; a null `publicKey` likewise leaves output
     * unencrypted.
     */
    private final PGPPrivateKey signingKey;
    private final int keyAlgorithm;
    private final int hashAlgorithm;
    private final String signerUserId;
    private final boolean integrityPacket;
    private final boolean compress;
    private final boolean armor;

    private static final String providerName;
    static {
        providerName = unmask("");
    }

    // Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new {@link PgpFileEncryptor}.
     *
     * @param publicKey        the public key
     * @param encryptionAlgorithm encryption algorithm.
     * @param signingKey       the signing key
     * @param keyAlgorithm     signing key algorithm.
     * @param hashAlgorithm    hashing algorithm for the signing.
     * @param signerUserId     signing key user id.
     * @param integrityPacket  use integrity packet
     * @param compress         compress data
     * @param armor            use armor
     */
    public PgpFileEncryptor(PGPPublicKey publicKey, int encryptionAlgorithm, PGPPrivateKey signingKey, int keyAlgorithm,
                            int hashAlgorithm, String signerUserId, boolean integrityPacket, boolean compress,
                            boolean armor) {
        this.publicKey = publicKey;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.signingKey = signingKey;
        this.keyAlgorithm = keyAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
        // Only the signer user ID is checked here; the keys are passed through as given.
        Assertions.checkNotNull(signerUserId);
        this.signerUserId = signerUserId;
        this.integrityPacket = integrityPacket;
        this.compress = compress;
        this.armor = armor;
    }

    // Encryptor implementation ---------------------------------------------------------------------------------------

    public void encryptFile(File sourceFile, File targetFile) throws EncryptionException {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(targetFile);
            // `getName` drops the directory part, so only the bare source file name is recorded in
            // the literal packet.
            encryptStream(in, out, sourceFile.getName());
        }
        catch (Exception e) {
            throw new EncryptionException(e);
        }
        finally {
            // Both files are closed quietly here as well, so a failure before `encryptStream`
            // finishes still releases them.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    public byte[] encryptBytes(byte[] bytes) throws EncryptionException {
        try {
            ByteArrayInputStream source = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            // Byte and stream input have no file name, so the static `providerName` is recorded as
            // the literal packet's name.
            encryptStream(source, target, providerName);
            return target.toByteArray();
        }
        catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    public void encrypt(InputStream source, OutputStream target) throws EncryptionException {
        try {
            encryptStream(source, target, providerName);
        }
        catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    // Implementation -------------------------------------------------------------------------------------------------

    /**
     * Encrypts stream
     *
     * @param source   source stream
     * @param target   target stream
     * @param fileName file name
     * @throws Exception for any error
     */
    protected void encryptStream(InputStream source, OutputStream target, String fileName) throws Exception {
        // `source.available()` becomes the literal packet's fixed length, so the copy must supply
        // exactly that many bytes. For a fresh file or byte array input, this is the whole
        // content.
        PgpEncryptingOutputStream out = new PgpEncryptingOutputStream(target, encryptionAlgorithm, publicKey,
                signingKey, keyAlgorithm, hashAlgorithm, signerUserId, fileName, source.available(),
                new Date(), integrityPacket, compress, armor);
        // Every source byte passes through the stack, which hashes it for the signature if one is
        // made.
        IoUtils.copy(source, out);
        // Closing writes the signature and packet trailers and also closes `target` through the
        // layer chain.
        out.close();
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String unmask(String masked) {
        // Each char is XORed with a mask chosen by its index modulo 5. For example, index 6 gives
        // 6 % 5 = 1 and mask 35.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
