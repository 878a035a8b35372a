/*
 * Builds PGP operation objects (message processor, secret-key handler, signer, verifier,
 * decryptor) around Bouncy Castle key objects, passing on a symmetric encryption id and a hash id
 * fixed at construction. Whenever a method receives a private key, it converts that key to a JCA
 * PrivateKey through the default provider, maps the key's algorithm name to a numeric id with
 * toAlgorithmId, and hands both the PGP key and the id to the created object. Failures in those
 * conversion paths are wrapped in PgpOperationException. A static initializer registers the Bouncy
 * Castle provider when the class loads.
 */
package com.elrorio.c.pgp;

import com.elrorio.crypto.Decryptor;
import com.elrorio.crypto.PgpMessageProcessor;
import com.elrorio.crypto.PgpOperationException;
import com.elrorio.crypto.PgpOperationsFactory;
import com.elrorio.crypto.SecretKeyHandler;
import com.elrorio.crypto.SignatureVerifier;
import com.elrorio.crypto.Signer;

import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;

public class PgpFactory implements PgpOperationsFactory {

  /**
   * Only the message processor receives this id; the hash id below goes to both the message
   * processor and the signer.
   */
  private final int encryptionAlgorithm;
  private final int hashAlgorithm;

  /**
   * Four decoded messages; in this class only index 1 is read, as the prefix of toAlgorithmId's
   * exception message.
   */
  private static final String[] lookup;

  static {
    lookup = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode("")
    };
    // Registering here, before any instance exists, lets the key conversions below and the "BC"
    // provider lookups in the created objects find Bouncy Castle.
    Security.addProvider(new BouncyCastleProvider());
  }

  public PgpFactory(int encryptionAlgorithm, int hashAlgorithm) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.hashAlgorithm = hashAlgorithm;
  }

  public PgpFactory() {
    // Delegates with fixed ids 3 and 2 for the encryption and hash algorithms.
    this(3, 2);
  }

  @Override
  public PgpMessageProcessor createMessageProcessor(PGPPublicKey recipientKey,
                                  PGPPrivateKey privateKey, String signerUserId, boolean compress,
                                  boolean asciiArmor, boolean checkIntegrity) throws PgpOperationException {
    try {
      // Stays 0 when no private key is given, so an unsigned request passes a null key together
      // with id 0.
      int keyAlg = 0;
      if (privateKey != null) {
        PrivateKey jcePrivateKey =
            new JcaPGPKeyConverter().setProvider(PGPUtil.getDefaultProvider())
                .getPrivateKey(privateKey);
        // The JCA key is used only to learn the algorithm name; the original PGP key is what gets
        // passed on.
        keyAlg = toAlgorithmId(jcePrivateKey.getAlgorithm());
      }
      return new PgpFileEncryptor(recipientKey, encryptionAlgorithm, privateKey,
          keyAlg, hashAlgorithm, signerUserId, checkIntegrity, compress, asciiArmor);
    } catch (Exception e) {
      throw new PgpOperationException(e);
    }
  }

  @Override
  public SecretKeyHandler createSecretKeyHandler(PGPSecretKeyRing secretKeyRing, char[] passPhrase, PGPPublicKeyRing keyRing) {
    // Nothing is converted here, so this method declares no exception and the passphrase array is
    // handed over as is.
    return new PgpSecretKeyHandler(secretKeyRing, passPhrase, keyRing);
  }

  @Override
  public Signer createSigner(PGPPrivateKey privateKey, String userId) throws PgpOperationException {
    try {
      final JcaPGPKeyConverter converter = new JcaPGPKeyConverter().setProvider(PGPUtil.getDefaultProvider());
      final PrivateKey jcePrivateKey = converter.getPrivateKey(privateKey);
      return new PgpSigner(privateKey, toAlgorithmId(jcePrivateKey.getAlgorithm()), hashAlgorithm, userId);
    } catch (Exception e) {
      throw new PgpOperationException(e);
    }
  }

  @Override
  public SignatureVerifier createVerifier(PGPPublicKeyRing publicKeyRing) {
    // No null check here; PgpVerifier's constructor asserts the ring is non-null.
    return new PgpVerifier(publicKeyRing);
  }

  @Override
  public Decryptor createDecryptor(PGPPrivateKey privateKey) throws PgpOperationException {
    try {
      final JcaPGPKeyConverter converter = new JcaPGPKeyConverter().setProvider(PGPUtil.getDefaultProvider());
      final PrivateKey jcePrivateKey = converter.getPrivateKey(privateKey);
      return new PgpCertifier(privateKey, toAlgorithmId(jcePrivateKey.getAlgorithm()));
    } catch (Exception e) {
      throw new PgpOperationException(e);
    }
  }

  /**
   * Case-insensitive: "rsa" gives 1, "DSA" gives 17, "ElGamal" gives 16; any other name, for
   * example "EC", throws IllegalArgumentException with the name appended to lookup[1]. A null name
   * throws NullPointerException at the first comparison.
   */
  private int toAlgorithmId(String name) {
    if (name.equalsIgnoreCase("RSA")) {
      return 1;
    } else if (name.equalsIgnoreCase("DSA")) {
      return 17;
    } else if (name.equalsIgnoreCase("ElGamal")) {
      return 16;
    }

    throw new IllegalArgumentException(lookup[1] + name);
  }

  // Reverses the XOR masking applied to the embedded strings.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask cycles every five characters through 20, 52, 124, 107, 120; position 6 gives 6 %
      // 5 = 1 and mask 52. XOR with the same mask undoes itself, so one routine serves both
      // directions.
      switch (i % 5) {
        case 0:
          mask = 20;
          break;
        case 1:
          mask = 52;
          break;
        case 2:
          mask = 124;
          break;
        case 3:
          mask = 107;
          break;
        default:
          mask = 120;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning returns the canonical shared instance of the resulting string.
    return new String(chars).intern();
  }
}
