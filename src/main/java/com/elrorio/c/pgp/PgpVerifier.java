/*
 * Checks detached OpenPGP signatures against the keys of a single public key ring.
 * extractSignature parses the signature bytes, armored or binary and optionally inside one
 * compressed packet, takes the first signature, finds its key in the ring by key ID, and prepares
 * it for checking. verify then streams the data into that signature and throws an IOException when
 * the check fails; a normal return means the signature matched.
 */
package com.elrorio.c.pgp;

import com.elrorio.crypto.SignatureVerifier;
import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

public class PgpVerifier implements SignatureVerifier {

  private final PGPPublicKeyRing publicKeyRing;

  /**
   * Message of the IOException thrown when the computed signature does not match.
   */
  private static final String failureMessage = decode("");

  private static final String providerName = decode("");

  public PgpVerifier(PGPPublicKeyRing publicKeyRing) {
    Assertions.assertNotNull(publicKeyRing);
    this.publicKeyRing = publicKeyRing;
  }

  @Override
  public void verify(InputStream data, byte[] signature) throws IOException {
    try {
      PGPSignature sig = extractSignature(signature);
      int ch;
      // read returns -1 at end of stream, so >= 0 stops at the same point as != -1.
      while ((ch = data.read()) >= 0) {
        sig.update((byte) ch);
      }
      if (!sig.verify()) {
        // This exception is caught by the block below and also passes through
        // IoUtils.toIOException.
        throw new IOException(failureMessage);
      }
    } catch (Exception e) {
      throw IoUtils.toIOException(e);
    }
  }

  @Override
  public void verify(byte[] data, byte[] signature) throws IOException {
    verify(new ByteArrayInputStream(data), signature);
  }

  protected PGPSignature extractSignature(byte[] signature) throws Exception {
    // getDecoderStream accepts both ASCII-armored and binary input.
    PGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(signature)));
    Object o = factory.nextObject();
    PGPSignatureList list;
    // Only one level of compression is unwrapped; if the next object is not a signature list, the
    // cast throws ClassCastException, which verify wraps.
    if (o instanceof PGPCompressedData) {
      PGPCompressedData compressedData = (PGPCompressedData) o;
      factory = new JcaPGPObjectFactory(compressedData.getDataStream());
      list = (PGPSignatureList) factory.nextObject();
    } else {
      list = (PGPSignatureList) o;
    }
    // Only the first signature is used; any further signatures in the list are ignored.
    PGPSignature pgpSignature = list.get(0);
    // The verifying key is chosen by the signature's issuer key ID, so the signer's key must be in
    // this ring.
    PGPPublicKey publicKey = publicKeyRing.getPublicKey(pgpSignature.getKeyID());
    pgpSignature.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), publicKey);
    return pgpSignature;
  }

  // Reverses the XOR masking applied to the embedded strings.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask cycles every five characters through 99, 40, 22, 104, 74; position 5 gives 5 % 5
      // = 0 and mask 99.
      switch (i % 5) {
        case 0:
          mask = 99;
          break;
        case 1:
          mask = 40;
          break;
        case 2:
          mask = 22;
          break;
        case 3:
          mask = 104;
          break;
        default:
          mask = 74;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
