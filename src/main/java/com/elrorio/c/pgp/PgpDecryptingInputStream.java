/*
 * Decrypts and unwraps an OpenPGP message lazily. The first read calls `prepare`, which strips
 * armor if present and finds the encrypted packet list. It recovers a matching private key from
 * the secret ring with the passphrase, decrypts and decompresses, sets up one-pass signature
 * checking when a public ring is given, and opens the literal data stream. Later reads come from
 * that literal stream, and each byte is also fed to the signature. `close` checks the trailing
 * signature and the integrity packet, then closes the source. The public static `mode`, also read
 * by `PgpEncryptingOutputStream`, selects branches throughout; with mode 0 preparation runs once
 * per instance.
 */
package com.elrorio.c.pgp;

import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

/**
 * <code>InputStream</code> that decrypts PGP data.
 */
public class PgpDecryptingInputStream extends InputStream {

    // Fields ---------------------------------------------------------------------------------------------------------

    private static final String providerName;
    /**
     * Exception messages by index: 0 when input ends before an encrypted data list, 1 when a
     * signature or integrity check fails, 2 when input holds only marker packets, 3 when an
     * unexpected packet stands where literal data is needed.
     */
    private static final String[] messages;

    static {
        providerName = unmask("");
        messages = new String[] {
                unmask(""),
                unmask(""),
                unmask(""),
                unmask("")
        };
    }

    private final InputStream encryptedInput;
    private final PGPSecretKeyRing secretKeyRing;
    /**
     * Unlocks secret keys from `secretKeyRing`; the caller's array is held as given.
     */
    private final char[] passphrase;
    private final PGPPublicKeyRing publicKeyRing;

    /**
     * Replaced each time a layer is peeled (decoded input, decrypted data, decompressed data), so
     * it always parses the innermost layer reached so far.
     */
    private PGPObjectFactory objectFactory;
    /**
     * Packet currently being inspected; each unwrapping step leaves it on the first packet of the
     * layer it opened.
     */
    private Object current;
    private PGPEncryptedDataList encryptedDataList;
    /**
     * Recipient entry whose key was recovered; `close` uses it for the integrity check.
     */
    private PGPPublicKeyEncryptedData encryptedData;
    private PGPPrivateKey privateKey;
    private PGPOnePassSignature onePassSignature;
    /**
     * In mode 0, a non-null value means preparation is done.
     */
    private InputStream literalStream;

    /**
     * Shared by every instance of this class and by `PgpEncryptingOutputStream`; the mode 0
     * branches are the ones described in these comments.
     */
    public static int mode;

    // Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a <code>PgpDecryptingInputStream</code> that decrypts the specified data.
     *
     * @param encryptedInput the input to decrypt
     * @param secretKeyRing  the secret key ring
     * @param passphrase     the secret key passphrase
     * @param publicKeyRing  the public key ring
     */
    public PgpDecryptingInputStream(InputStream encryptedInput, PGPSecretKeyRing secretKeyRing, char[] passphrase,
                                    PGPPublicKeyRing publicKeyRing) {

        Assertions.checkNotNull(encryptedInput);

        this.encryptedInput = encryptedInput;
        this.secretKeyRing = secretKeyRing;
        this.passphrase = passphrase;
        this.publicKeyRing = publicKeyRing;
    }

    // InputStream implementation -------------------------------------------------------------------------------------

    public int read() throws IOException {
        // The first read performs all packet unwrapping before any data is returned.
        prepare();

        int result = literalStream.read();

        try {
            // A result of -1 (end of stream) is skipped by `updateSignature`, so it never enters
            // the digest.
            updateSignature(result);
            return result;
        }
        catch (Exception e) {
            throw IoUtils.toIOException(e);
        }
    }

    public int read(byte[] bytes, int offset, int length) throws IOException {
        prepare();

        int result = literalStream.read(bytes, offset, length);

        try {
            // Only the bytes actually read, `result` of them, are hashed; -1 at end of stream adds
            // nothing.
            updateSignature(bytes, offset, result);
            return result;
        }
        catch (Exception e) {
            throw IoUtils.toIOException(e);
        }
    }

    public void close() throws IOException {
        // The literal stream is closed first; `verifySignature` then reads the signature packet
        // that follows the literal data from `objectFactory`.
        IoUtils.closeQuietly(literalStream);

        try {
            verifySignature();
            // The integrity check runs only when preparation happened and the data came through
            // the decryption path, since `encryptedData` is set only there.
            if (literalStream != null && encryptedData != null && encryptedData.isIntegrityProtected()
                    && !encryptedData.verify())
                throw new IOException(messages[1]);
        }
        catch (Exception e) {
            throw IoUtils.toIOException(e);
        }
        finally {
            // The source is closed even when verification throws.
            IoUtils.closeQuietly(encryptedInput);
        }
    }

    // Implementation -------------------------------------------------------------------------------------------------

    private void prepare() throws IOException {
        // In mode 0, once the literal stream exists every later read continues on it.
        if (mode == 0) {
            if (literalStream != null)
                return;
        }

        try {
            if (mode == 0) {
                // Order matters: each step works on what the previous one left in `objectFactory`
                // and `current`, from decoded input to decrypted, then decompressed, then one-pass
                // list, then literal data.
                createObjectFactory();

                readPackets();

                decompress();

                initVerifier();
            }

            openLiteralStream();
        }
        catch (Exception e) {
            throw IoUtils.toIOException(e);
        }
    }

    private void createObjectFactory() throws Exception {
        // `getDecoderStream` detects ASCII armor and decodes it; binary input passes through.
        InputStream decoded = PGPUtil.getDecoderStream(encryptedInput);
        objectFactory = new JcaPGPObjectFactory(decoded);
    }

    private void readPackets() throws Exception {
        if (mode == 0) {
            if (secretKeyRing == null) {
                // In mode 0 without a secret ring the message is treated as unencrypted: leading
                // marker packets are skipped and `current` stays on the first other packet.
                skipMarkers();

                if (mode == 0)
                    return;
            }
        }

        unwrapMessage();
    }

    private void skipMarkers() throws Exception {
        do {
            current = objectFactory.nextObject();

            // The input ended with no packet other than markers.
            if (current == null)
                throw new Exception(messages[2]);
        }
        while (current instanceof PGPMarker);
    }

    private void unwrapMessage() throws Exception {
        findEncryptedDataList();
        findDecryptionKey();
        decryptDataStream();
    }

    private void findEncryptedDataList() throws IOException {
        do {
            Object o = objectFactory.nextObject();

            if (o == null)
                throw new IOException(messages[0]);

            // Packets before the encrypted data list are skipped.
            if ((o instanceof PGPEncryptedDataList) && mode == 0) {
                encryptedDataList = (PGPEncryptedDataList) o;
                return;
            }
        } while (true);
    }

    private void findDecryptionKey() throws Exception {
        // Recipients are tried in list order, and the first whose key is in the secret ring and
        // unlocks wins. `encryptedData` is left on that entry for decryption and the integrity
        // check.
        final Iterator encryptedDataObjects = encryptedDataList.getEncryptedDataObjects();

        while (encryptedDataObjects.hasNext()) {
            encryptedData = (PGPPublicKeyEncryptedData) encryptedDataObjects.next();

            privateKey = recoverPrivateKey();
            if (privateKey != null)
                return;
        }
        // Reached when no entry matched a usable secret key, including an empty list.
        throw new PrivateKeyNotFoundException();
    }

    private PGPPrivateKey recoverPrivateKey() throws Exception {
        final PGPPrivateKey key;

        long keyId = encryptedData.getKeyID();
        // Null when the ring holds no key with this recipient's key id.
        PGPSecretKey secretKey = secretKeyRing.getSecretKey(keyId);

        PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder(
                new JcaPGPDigestCalculatorProviderBuilder()
                        .setProvider("BC")
                        .build()
        )
                .setProvider("BC")
                .build(passphrase);
        if (mode == 0) {
            // A missing key yields null so the loop moves to the next recipient; a wrong
            // passphrase makes `extractPrivateKey` throw instead.
            key = secretKey == null ? null : secretKey.extractPrivateKey(decryptor);

            return key;
        }
        return secretKey.extractPrivateKey(decryptor);
    }

    private void decryptDataStream() throws PGPException, NoSuchProviderException, IOException {
        PublicKeyDataDecryptorFactory dataDecryptor = new JcePublicKeyDataDecryptorFactoryBuilder()
                .setProvider("BC")
                .setContentProvider("BC")
                .build(privateKey);

        // The decrypted bytes are parsed as a new packet sequence, and `current` becomes its first
        // packet.
        InputStream dataStream = encryptedData.getDataStream(dataDecryptor);
        objectFactory = new JcaPGPObjectFactory(dataStream);
        current = objectFactory.nextObject();
    }

    private void decompress() throws Exception {
        if (current instanceof PGPCompressedData) {
            // A compressed payload is re-parsed through a buffer, and `current` becomes the first
            // packet inside it.
            BufferedInputStream dataStream = new BufferedInputStream(((PGPCompressedData) current).getDataStream());
            objectFactory = new JcaPGPObjectFactory(dataStream);
            current = objectFactory.nextObject();
        }
    }

    private void initVerifier() throws Exception {
        if (mode == 0) {
            // With mode 0, messages without a one-pass signature list are read unverified.
            if (!(current instanceof PGPOnePassSignatureList))
                return;
        }

        if (mode == 0) {
            // With no public ring, the one-pass list is left unused and `current` still points at
            // it, for `openLiteralStream` to step past.
            if (publicKeyRing == null)
                return;

            // Only the first one-pass signature in the list is checked.
            onePassSignature = ((PGPOnePassSignatureList) current).get(0);
        }

        PGPPublicKey signerKey = findSignerKey();

        onePassSignature.init(new JcaPGPContentVerifierBuilderProvider()
                .setProvider("BC"), signerKey);
    }

    private PGPPublicKey findSignerKey() throws Exception {
        final PGPPublicKey signerKey;

        final PGPPublicKey key = publicKeyRing.getPublicKey(onePassSignature.getKeyID());
        signerKey = key;

        if (mode == 0) {
            // In mode 0 a signer key absent from the public ring stops preparation with an
            // exception carrying its key id.
            if (signerKey == null)
                throw new PublicKeyNotFoundException(onePassSignature.getKeyID());

            return signerKey;
        }
        return signerKey;
    }

    private void openLiteralStream() throws Exception {
        if (mode == 0) {
            // Literal data found directly is opened as is.
            if (current instanceof PGPLiteralData) {
                literalStream = ((PGPLiteralData) current).getInputStream();
                if (mode == 0)
                    return;
            }

            // In mode 0 the only other packet accepted here is the one-pass list, whether or not
            // it was used for verification; the packet after it is then taken as the literal data.
            if (!(mode == 0 ? current instanceof PGPOnePassSignatureList : true))
                throw new IOException(messages[3]);

            current = objectFactory.nextObject();
        }

        literalStream = ((PGPLiteralData) current).getInputStream();
    }

    private void updateSignature(int b) throws Exception {
        // -1 marks end of stream and is not a data byte.
        if (b != -1) {
            if (mode == 0) {
                if (onePassSignature == null)
                    return;
            }

            onePassSignature.update((byte) b);
        }
    }

    private void updateSignature(byte[] buffer, int offset, int length) throws Exception {
        if (length != -1) {
            if (mode == 0) {
                if (onePassSignature == null)
                    return;
            }

            onePassSignature.update(buffer, offset, length);
        }
    }

    private void verifySignature() throws Exception {
        if (mode == 0) {
            if (onePassSignature == null)
                return;
        }

        // In mode 0 the packet after the literal data is expected to be the signature list. Its
        // first signature must match the digest built from every byte read.
        PGPSignatureList signatureList = (PGPSignatureList)
                (mode == 0 ? objectFactory.nextObject() : onePassSignature);
        if (!onePassSignature.verify(signatureList.get(0)))
            throw new IOException(messages[1]);
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String unmask(String masked) {
        // Each char is XORed with a mask chosen by its index modulo 5. For example, index 3 gives
        // mask 56, and index 8 gives 8 % 5 = 3 and the same mask.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 56;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
