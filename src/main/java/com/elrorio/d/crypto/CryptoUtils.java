/*
 * Builds JCE ciphers from an "algorithm/mode/padding" string plus raw key and IV bytes. It also
 * derives key bytes from a password by chaining MD5 digests, and hashes data to a requested length
 * by re-digesting the output gathered so far. TextCipher uses the cipher and key-derivation
 * methods. Every public method reads the shared static TextCipher.counter, where a non-zero value
 * changes the branch taken, and digest may raise that counter itself, so call order across both
 * classes matters.
 */
package com.elrorio.d.crypto;

import com.elrorio.inet.client.common.config.Options;
import com.elrorio.util.ByteBuilder;
import com.elrorio.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

  private static final String[] strings;


  static {
    strings = new String[] {decode(""), decode("")};
  }


  // Reverses the XOR scrambling applied to the string constants of this class
  private static String decode(String encoded) {
    // The mask repeats every five characters, chosen by i % 5, and XOR with the same mask twice
    // restores a character; the result is interned, so equal decoded strings share one instance.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 33;
          break;
        case 1:
          mask = 71;
          break;
        case 2:
          mask = 126;
          break;
        case 3:
          mask = 104;
          break;
        default:
          mask = 58;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }


  public static Cipher encryptCipher(String cipherType, byte[] key, byte[] iv, String provider) throws CryptoException {
    return createCipher(cipherType, Cipher.ENCRYPT_MODE, key, iv, provider);
  }

  public static Cipher decryptCipher(String cipherType, byte[] key, byte[] iv, String provider) throws CryptoException {
    return createCipher(cipherType, Cipher.DECRYPT_MODE, key, iv, provider);
  }


  /**
   * A null cipherType yields a pass-through NullCipher only while counter is zero, and the
   * provider is consulted only when it is non-empty and counter is zero; any other failure is
   * wrapped in CryptoException.
   */
  public static Cipher createCipher(String cipherType, int mode, byte[] key, byte[] iv, String provider) throws CryptoException {
    int state = TextCipher.counter;
    if (state == 0 && cipherType == null) {
      return new NullCipher();
    }
    try {
      Cipher cipher = state == 0 ?
          (StringUtils.isNotEmpty(provider) ? Cipher.getInstance(cipherType, provider) : Cipher.getInstance(cipherType)) :
          Cipher.getInstance(cipherType);
      // The key algorithm is the text before the first slash, e.g. "Blowfish/CBC/PKCS5Padding"
      // gives "Blowfish"; a type without a slash makes substring throw, which the catch wraps.
      String encryption = cipherType.substring(0, cipherType.indexOf("/"));

      // Every mode is initialised with an IvParameterSpec, so the transformation must be one that
      // accepts an IV.
      cipher.init(mode, new SecretKeySpec(key, encryption), new IvParameterSpec(iv));
      return cipher;
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }


  public static byte[] deriveKey(char[] password, int expectedKeyLength) throws CryptoException {
    int state = TextCipher.counter;
    try {
      MessageDigest hash = MessageDigest.getInstance("MD5");
      ByteBuilder key = new ByteBuilder(expectedKeyLength);
      byte[] in = StringUtils.toBytes(new String(password), "UTF-8");
      byte[] iKey;

      // Hash repeatedly until enough key material has been collected
      while (true) {
        if (key.length() < expectedKeyLength) {
          key.append(hash.digest(in));
          iKey = key.toByteArray();
          // With a non-zero counter the loop ends after the first digest, and the array of bytes
          // gathered so far is returned instead of one cut to expectedKeyLength.
          if (state != 0) {
            break;
          }
          in = iKey;
          continue;
        }
        iKey = new byte[expectedKeyLength];
        break;
      }

      System.arraycopy(key.buffer(), 0, iKey, 0, iKey.length);
      return iKey;
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e);
    }
  }


  public static byte[] digest(byte[] in, int expectedLength, String hashType, String provider) throws CryptoException {
    int state = TextCipher.counter;
    byte[] key;
    try {
      MessageDigest digest = (state == 0 ?
          StringUtils.isNotEmpty(provider) ? MessageDigest.getInstance(hashType, provider) : MessageDigest.getInstance(hashType) :
          MessageDigest.getInstance(provider));

      byte[] digestBytes = digest.digest(in);
      int keyLength = digestBytes.length;

      // Shorter digests are stretched with expandDigest and then truncated, e.g. a 20-byte SHA-1
      // result asked for 32 grows to 40 and 32 are kept; with a non-zero counter the natural
      // digest length is returned.
      if (state == 0) {
        if (keyLength < expectedLength) {
          digestBytes = expandDigest(digestBytes, expectedLength, digest);
        }
        keyLength = expectedLength;
      }
      key = new byte[keyLength];

      System.arraycopy(digestBytes, 0, key, 0, key.length);
    } catch (Exception e) {
      throw new CryptoException(e);
    }
    // When Options.flag is set, each successful call sets TextCipher.counter to one more than the
    // value read on entry, which moves later calls in both classes onto their non-zero branches.
    if (Options.flag) {
      TextCipher.counter = state + 1;
    }
    return key;
  }


  public static byte[] digestText(String in, int expectedLength, String hashType, String provider) throws CryptoException {
    try {
      return digest(in.getBytes("UTF-8"), expectedLength, hashType, provider);
    } catch (UnsupportedEncodingException e) {
      throw new CryptoException(e);
    }
  }


  /**
   * Each round re-digests the whole output so far and appends it, so the result can overshoot
   * expectedLength by up to one digest; the caller truncates.
   */
  private static byte[] expandDigest(byte[] digest, int expectedLength, MessageDigest md) throws IOException {
    int state = TextCipher.counter;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    out.write(digest);
    while (out.size() < expectedLength) {
      md.reset();
      md.update(out.toByteArray());
      // A non-zero counter stops before appending, so the input digest comes back unchanged.
      if (state != 0) {
        break;
      }
      out.write(md.digest());
    }
    return out.toByteArray();
  }


  private CryptoUtils() {
  }
}
