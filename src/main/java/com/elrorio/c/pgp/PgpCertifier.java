/*
 * Adds a positive certification signature to the first user ID of a public key, signed with the
 * private key given at construction. `certify` asks `createSignatureGenerator` for a new generator
 * on every call. That generator hashes with SHA-256 through the "BC" provider and carries an empty
 * hashed subpacket set. It then signs the user ID and key together and returns a key carrying the
 * new certification. Every exception raised on this path reaches the caller as
 * `CertificationException`.
 */
package com.elrorio.c.pgp;

import com.elrorio.crypto.CertificationException;
import com.elrorio.crypto.Certifier;
import com.elrorio.util.Assertions;

import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

/**
 * {@link Certifier} implementation.
 */
public class PgpCertifier implements Certifier {

    // Fields ---------------------------------------------------------------------------------------------------------

    private static final String providerName;
    static {
        providerName = unmask("");
    }

    /**
     * Key that signs every certification this instance issues; it is checked for null before being
     * stored.
     */
    private final PGPPrivateKey signingKey;
    /**
     * Public-key algorithm id handed to the content signer builder together with SHA-256; it
     * describes `signingKey`.
     */
    private final int keyAlgorithm;

    // Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new {@link PgpCertifier}.
     *
     * @param signingKey     signing key to use for certification.
     * @param keyAlgorithm signing key algorithm.
     */
    public PgpCertifier(PGPPrivateKey signingKey, int keyAlgorithm) {

        Assertions.checkNotNull(signingKey);

        this.signingKey = signingKey;
        this.keyAlgorithm = keyAlgorithm;
    }

    // Certifier implementation ---------------------------------------------------------------------------------------

    public PGPPublicKey certify(PGPPublicKey key) throws CertificationException {

        try {
            PGPSignatureGenerator sigGen = createSignatureGenerator();
            // Only the first user ID from the iterator is certified. A key with no user IDs makes
            // `next()` throw, and the catch below turns that into `CertificationException`.
            String userId = key.getUserIDs().next().toString();
            // The certification binds this user ID string to this key.
            PGPSignature certificate = sigGen.generateCertification(userId, key);
            // The returned key carries the new signature under `userId`, and this is the object
            // the caller receives.
            return PGPPublicKey.addCertification(key, userId, certificate);
        }
        catch (Exception e) {
            // Library, provider and missing-user-ID failures alike are wrapped, so callers handle
            // a single checked type.
            throw new CertificationException(e);
        }
    }

    // Implementation -------------------------------------------------------------------------------------------------

    private PGPSignatureGenerator createSignatureGenerator() throws Exception {
        PGPSignatureGenerator sigGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(keyAlgorithm, PGPUtil.SHA256)
                .setProvider("BC").setDigestProvider("BC"));

        // `POSITIVE_CERTIFICATION` is the OpenPGP certification type asserting that the signer
        // checked the user ID belongs to the key holder.
        sigGen.init(PGPSignature.POSITIVE_CERTIFICATION, signingKey);
        // The generator is fully configured here, before `certify` calls `generateCertification`
        // on it.
        sigGen.setHashedSubpackets(createHashedSubpackets());

        return sigGen;
    }

    private PGPSignatureSubpacketVector createHashedSubpackets() {
        // A subpacket generator with nothing set yields an empty vector, so no signer ID, expiry
        // or flags are added to the hashed area.
        return new PGPSignatureSubpacketGenerator().generate();
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String unmask(String masked) {
        // Each char is XORed with a mask chosen by its index modulo 5, so applying the routine
        // twice restores the input. For example, index 7 gives 7 % 5 = 2 and mask 5.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
