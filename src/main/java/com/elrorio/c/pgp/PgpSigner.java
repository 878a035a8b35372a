/*
 * Produces detached OpenPGP signatures over binary data. Each sign call creates a fresh generator
 * with createSignatureGenerator, streams the input into it with feedStream, and serializes the
 * finished signature packet with encodeSignature, optionally ASCII-armored. No signing state is
 * kept between calls, and the three protected steps must run in that order. Every failure reaches
 * the caller as an IOException.
 */
package com.elrorio.c.pgp;

import com.elrorio.crypto.Signer;
import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

public class PgpSigner implements Signer {

  private final PGPPrivateKey privateKey;
  private final int keyAlgorithm;
  private final int hashAlgorithm;
  private final String userId;

  private static final String providerName = decode("");

  public PgpSigner(PGPPrivateKey privateKey, int keyAlgorithm, int hashAlgorithm, String userId) {
    // Only the key is checked; userId may be null, in which case no user ID subpacket is added.
    Assertions.assertNotNull(privateKey);
    this.privateKey = privateKey;
    this.keyAlgorithm = keyAlgorithm;
    this.hashAlgorithm = hashAlgorithm;
    this.userId = userId;
  }

  @Override
  public byte[] sign(InputStream in, boolean armored) throws IOException {
    try {
      PGPSignatureGenerator generator = createSignatureGenerator();
      feedStream(in, generator);
      return encodeSignature(generator, armored);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public byte[] sign(byte[] data, boolean armored) throws IOException {
    return sign(new ByteArrayInputStream(data), armored);
  }

  protected PGPSignatureGenerator createSignatureGenerator() throws NoSuchAlgorithmException, NoSuchProviderException, PGPException {
    // Both signing and digest look up the provider by the name "BC", which must already be
    // registered, as PgpFactory's static initializer does.
    PGPContentSignerBuilder signerBuilder = new JcaPGPContentSignerBuilder(keyAlgorithm, hashAlgorithm).setProvider("BC").setDigestProvider("BC");
    PGPSignatureGenerator generator = new PGPSignatureGenerator(signerBuilder);
    // A binary-document signature hashes the bytes exactly as read, with no line-ending
    // canonicalization.
    generator.init(PGPSignature.BINARY_DOCUMENT, privateKey);
    if (userId != null) {
      PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
      // The user ID subpacket is marked non-critical and placed in the hashed area, so the
      // signature covers it.
      subpacketGenerator.setSignerUserID(false, userId);
      generator.setHashedSubpackets(subpacketGenerator.generate());
    }
    return generator;
  }

  protected void feedStream(InputStream in, PGPSignatureGenerator generator) throws IOException, SignatureException {
    int ch;
    // Reads one byte per call until read returns -1; the cast keeps the low 8 bits of each 0..255
    // value.
    while ((ch = in.read()) != -1) {
      generator.update((byte) ch);
    }
  }

  protected byte[] encodeSignature(PGPSignatureGenerator generator, boolean armored) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    OutputStream o = output;
    if (armored) {
      o = new ArmoredOutputStream(o);
    }
    // The chain runs packet stream, then optional armor, then buffer; closing the outer stream
    // before reading the buffer lets the armor layer write its trailing lines.
    BCPGOutputStream bcpg = new BCPGOutputStream(o);
    generator.generate().encode(bcpg);
    IoUtils.closeQuietly(bcpg);
    return output.toByteArray();
  }

  // Reverses the XOR masking applied to the embedded string.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask cycles every five characters through 74, 104, 4, 81, 56; position 7 gives 7 % 5 =
      // 2 and mask 4.
      switch (i % 5) {
        case 0:
          mask = 74;
          break;
        case 1:
          mask = 104;
          break;
        case 2:
          mask = 4;
          break;
        case 3:
          mask = 81;
          break;
        default:
          mask = 56;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
