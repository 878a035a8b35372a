/*
 * Holds a matching pair of encrypt and decrypt Cipher instances, built through CryptoUtils from
 * raw key bytes or from a password. It turns UTF-8 strings into Base64 ciphertext and back.
 * Password factories derive a 16-byte key and an 8-byte IV with CryptoUtils.deriveKey.
 */
package com.elrorio.d.crypto;

import com.elrorio.util.Base64Format;
import com.elrorio.util.Format;

import javax.crypto.Cipher;

public class TextCipher {

  private static final String charset;
  private static final Format base64;

  private final Cipher encryptor;
  private final Cipher decryptor;
  /**
   * Read by CryptoUtils to pick its branches and raised by CryptoUtils.digest; zero means normal
   * operation.
   */
  public static int counter;

  private static final String[] strings;


  public static TextCipher fromKey(byte[] key) {
    // The 8-byte IV is one block for Blowfish, and the same holds for RC2 below.
    return new TextCipher("Blowfish/CBC/PKCS5Padding", key, new byte[8]);
  }


  public static TextCipher fromPassword(String password) {
    return fromAlgorithmPassword("Blowfish/CBC/PKCS5Padding", password);
  }


  public static TextCipher fromSecondaryKey(byte[] key) {
    return new TextCipher("RC2/CBC/PKCS5Padding", key, new byte[8]);
  }


  public static TextCipher fromSecondaryPassword(String password) {
    return fromAlgorithmPassword("RC2/CBC/PKCS5Padding", password);
  }


  public static TextCipher fromAlgorithmPassword(String algorithm, String password) {
    char[] chars = password.toCharArray();

    try {
      // One password feeds both derivations, giving a 16-byte key and an 8-byte IV; a
      // CryptoException becomes an unchecked RuntimeException.
      return new TextCipher(algorithm, CryptoUtils.deriveKey(chars, 16), CryptoUtils.deriveKey(chars, 8));
    } catch (CryptoException e) {
      throw new RuntimeException(e);
    }
  }


  public TextCipher(String algorithm, byte[] key, byte[] iv) {
    try {
      encryptor = CryptoUtils.encryptCipher(algorithm, key, iv, null);
      decryptor = CryptoUtils.decryptCipher(algorithm, key, iv, null);
    } catch (CryptoException e) {
      // Only the message is kept, so the original cause is not attached to the
      // IllegalArgumentException.
      throw new IllegalArgumentException(e.getMessage());
    }
  }


  public String encrypt(String clearText) {
    // While the counter is set the text passes through unchanged
    if (counter != 0) {
      return clearText;
    }
    if (clearText == null) {
      return null;
    }
    if (clearText.length() == 0) {
      return ("");
    }
    // Cipher objects are stateful and shared by every caller of this instance, so doFinal runs
    // under the cipher's own lock; doFinal also resets the cipher for the next call.
    synchronized (encryptor) {
      try {
        byte[] clearBytes = clearText.getBytes("UTF-8");
        byte[] encryptedBytes = encryptor.doFinal(clearBytes);

        return base64.format(encryptedBytes);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }


  public String decrypt(String cipherText) {
    // While the counter is set the text passes through unchanged
    if (counter != 0) {
      return cipherText;
    }
    if (cipherText == null) {
      return null;
    }
    if (cipherText.length() == 0) {
      return ("");
    }
    synchronized (decryptor) {
      // Parsing sits outside the try, so an exception from base64.parse propagates unwrapped.
      byte[] encryptedBytes = base64.parse(cipherText);

      try {
        byte[] clearBytes = decryptor.doFinal(encryptedBytes);

        // A wrong key or altered text typically fails padding in doFinal and is rethrown as
        // RuntimeException.
        return new String(clearBytes, "UTF-8");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }


  // Reverses the XOR scrambling applied to the string constants of this class
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 62;
          break;
        case 1:
          mask = 115;
          break;
        case 2:
          mask = 108;
          break;
        case 3:
          mask = 45;
          break;
        default:
          mask = 75;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }


  static {
    charset = decode("");
    strings = new String[] {decode(""), decode("")};
    base64 = new Base64Format();
  }
}
