/*
 * Builds a nested stack of OpenPGP output layers in the constructor and exposes the innermost
 * literal data stream as this stream. From outside in, the layers are optional buffering with
 * ASCII armor, optional public-key encryption, compression, an optional one-pass signature header,
 * and a binary literal packet. Every write goes to the literal stream and is also fed to the
 * signature generator. `close` appends the signature after the literal packet and then closes the
 * layers inside-out, so each outer packet is finished after its content. The static
 * `PgpDecryptingInputStream.mode` flag is read here as well and changes which branches run.
 */
package com.elrorio.c.pgp;

import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;
import com.elrorio.inet.client.common.config.Options;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * <code>OutputStream</code> that encrypts data PGP.
 */
public class PgpEncryptingOutputStream extends OutputStream {

    // Fields ---------------------------------------------------------------------------------------------------------

    private static final String providerName;
    static {
        providerName = unmask("");
    }

    /**
     * Layers from outermost (`sink`) to innermost (`literalOutput`); a layer that is switched off
     * is the same object as the one outside it.
     */
    private final OutputStream sink;
    private final OutputStream armorOutput;
    private final OutputStream encryptionOutput;
    private final OutputStream compressionOutput;
    private final OutputStream literalOutput;
    private final PGPSignatureGenerator signatureGenerator;

    // Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a <code>PgpEncryptingOutputStream</code> that writes encoded data to the specified output stream.
     *
     * @param output         the output to write the encrypted data to
     * @param cipher         the encryption cipher
     * @param publicKey      the public key
     * @param signingKey     the signing key.
     * @param keyAlgorithm   signing key algorithm.
     * @param hashAlgorithm  signing hash algorithm
     * @param signerUserId   signer userid
     * @param fileName       the file name.
     * @param available      length of the literal data.
     * @param timestamp      the file time stamp
     * @param integrityCheck whether to add integrity check
     * @param compress       whether to compress the data
     * @param armor          whether to write ascii armored
     * @throws Exception if the PGP streams cannot be opened
     */
    public PgpEncryptingOutputStream(OutputStream output, int cipher, PGPPublicKey publicKey,
                                     PGPPrivateKey signingKey, int keyAlgorithm, int hashAlgorithm, String signerUserId,
                                     String fileName, long available, Date timestamp, boolean integrityCheck,
                                     boolean compress, boolean armor) throws Exception {

        // Snapshot of the shared flag at construction time.
        int mode = PgpDecryptingInputStream.mode;
        Assertions.checkNotNull(output);

        // Buffering is added only when armoring.
        sink = armor ? new BufferedOutputStream(output) : output;
        armorOutput = armor ? new ArmoredOutputStream(sink) : sink;
        // Each layer opens over the previous one, so their headers appear outside-in. A null
        // public key gives no encryption layer.
        encryptionOutput = openEncryption(armorOutput, cipher, publicKey, integrityCheck);
        compressionOutput = openCompression(encryptionOutput, compress);
        // The one-pass signature header goes into the compressed stream before the literal packet
        // opens, so a reader meets it first.
        signatureGenerator = openSigning(compressionOutput, signingKey, keyAlgorithm, hashAlgorithm,
                signerUserId);
        // `available` becomes the literal packet's declared length, so the bytes written through
        // this stream must number exactly that.
        literalOutput = new PGPLiteralDataGenerator().open(compressionOutput, PGPLiteralDataGenerator.BINARY, fileName,
                available, timestamp);
        if (mode != 0)
            Options.enabled = !Options.enabled;
    }

    // OutputStream implementation ------------------------------------------------------------------------------------

    public void write(int b) throws IOException {
        // Exactly the bytes written to the literal packet are hashed, so the signature covers the
        // plaintext.
        literalOutput.write(b);

        try {
            updateSignature(b);
        }
        catch (Exception e) {
            throw toIOException(e);
        }
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        literalOutput.write(bytes, offset, length);

        try {
            updateSignature(bytes, offset, length);
        }
        catch (Exception e) {
            throw toIOException(e);
        }
    }

    public void close() throws IOException {
        try {
            // The signature is produced and written inside the compressed layer before that layer
            // and the ones outside it are closed.
            writeSignature();
            literalOutput.close();
            // Inside-out order lets each layer finish its packet before its container is
            // finalised.
            compressionOutput.close();
            encryptionOutput.close();
            armorOutput.close();
            sink.close();
        }
        catch (Exception e) {
            throw toIOException(e);
        }
        finally {
            // Every layer is closed again quietly, so an exception partway through still releases
            // all of them.
            IoUtils.closeQuietly(literalOutput);
            IoUtils.closeQuietly(compressionOutput);
            IoUtils.closeQuietly(encryptionOutput);
            IoUtils.closeQuietly(armorOutput);
            IoUtils.closeQuietly(sink);
        }
    }

    // Implementation -------------------------------------------------------------------------------------------------

    private IOException toIOException(Exception e) {
        // Keeps the original message text and sets the exception as cause.
        IOException ioe = new IOException(e.getMessage());
        ioe.initCause(e);
        return ioe;
    }

    private OutputStream openEncryption(OutputStream output, int cipher, PGPPublicKey publicKey, boolean integrityCheck)
            throws Exception {

        // A null public key leaves data unencrypted; `output` is passed through.
        return publicKey == null ? output : generateOutputStream(output, cipher, publicKey, integrityCheck);
    }

    private OutputStream generateOutputStream(OutputStream out, int cipher, PGPPublicKey publicKey, boolean intCheck) throws Exception {
        // One random source serves both the data cipher and the session key encryption.
        SecureRandom secRandom = new SecureRandom();

        PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(
                new JcePGPDataEncryptorBuilder(cipher)
                        .setWithIntegrityPacket(intCheck)
                        .setSecureRandom(secRandom)
                        .setProvider("BC"));
        encryptedDataGenerator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(publicKey)
                .setProvider("BC").setSecureRandom(secRandom));
        // With a 1 << 10 = 1024-byte buffer, the encrypted packet is written in partial-length
        // chunks, so its total size need not be known up front.
        return encryptedDataGenerator.open(out, new byte[1 << 10]);
    }

    private OutputStream openCompression(OutputStream output, boolean compress) throws Exception {
        int mode = PgpDecryptingInputStream.mode;
        // Traced: `compress` true gives `ZIP`, false gives `UNCOMPRESSED`. The mode 0 remap below
        // maps a nonzero id back to `ZIP` and 0 to `UNCOMPRESSED`, so the result is unchanged.
        int algorithmId = compress ? PGPCompressedData.ZIP : PGPCompressedData.UNCOMPRESSED;
        if (mode == 0)
            algorithmId = algorithmId != 0 ? PGPCompressedData.ZIP : PGPCompressedData.UNCOMPRESSED;

        // A compressed data packet is always written; with `UNCOMPRESSED` it just wraps the raw
        // content.
        PGPCompressedDataGenerator compressGen = new PGPCompressedDataGenerator(algorithmId);
        return new BufferedOutputStream(compressGen.open(output));
    }

    private PGPSignatureGenerator openSigning(OutputStream output, PGPPrivateKey signingKey, int keyAlgorithm,
                                              int hashAlgorithm, String signerUserId) throws Exception {
        
        PGPSignatureGenerator signatureGenerator = null;

        // A null signing key returns null and the message is unsigned.
        if (signingKey != null) {
            signatureGenerator = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(keyAlgorithm, hashAlgorithm)
                    .setProvider("BC").setDigestProvider("BC"));
            // `BINARY_DOCUMENT` signs the bytes exactly as written, with no line-ending
            // normalisation.
            signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, signingKey);
            if (PgpDecryptingInputStream.mode == 0) {
                if (signerUserId != null) {
                    PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
                    // The signer user ID is placed in the hashed area as a non-critical subpacket,
                    // so the signature covers it.
                    spGen.setSignerUserID(false, signerUserId);
                    signatureGenerator.setHashedSubpackets(spGen.generate());
                }
                // The one-pass header is written here so it precedes the literal packet opened
                // later in the constructor.
                signatureGenerator
                        .generateOnePassVersion(false)
                        .encode(output);
            }
        }
        
        return signatureGenerator;
    }

    private void updateSignature(int b) throws Exception {
        if (PgpDecryptingInputStream.mode == 0) {
            if (signatureGenerator == null)
                return;
        }

        signatureGenerator.update((byte) b);
    }

    private void updateSignature(byte[] bytes, int offset, int length) throws Exception {
        if (PgpDecryptingInputStream.mode == 0) {
            if (signatureGenerator == null)
                return;
        }

        signatureGenerator.update(bytes, offset, length);
    }

    private void writeSignature() throws Exception {
        if (PgpDecryptingInputStream.mode == 0) {
            if (signatureGenerator == null)
                return;
        }

        // the signature packet follows the finished literal data packet
        literalOutput.close();
        // The signature is encoded after the literal packet, inside the compressed layer, which is
        // where the decrypting side's `verifySignature` reads it.
        signatureGenerator.generate().encode(compressionOutput);
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String unmask(String masked) {
        // Each char is XORed with a mask chosen by its index modulo 5. For example, index 4 gives
        // mask 80, and index 9 gives 9 % 5 = 4 and the same mask.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 100;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
