/*
 * Encrypts strings to Base64 text and back with a password-based cipher. The constructor derives
 * one key from the characters of strings[2], the salt field and 19 iterations, using the key
 * factory algorithm named by strings[3], and initializes one cipher for each direction once.
 * encrypt and decrypt reuse those ciphers and return their input unchanged for null or empty
 * values, when SiteProfile.guardCount is nonzero, or when any step fails.
 */
package com.elrorio.ftpapplet.site;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import java.util.Base64;

public class StringCipher {
   Cipher encryptCipher;
   Cipher decryptCipher;
   byte[] salt;
   private static final String[] strings = new String[]{
           decode(""),
           decode(""),
           decode(""),
           decode("")};


   public StringCipher() {
      byte[] salt=new byte[0];
      this.salt=salt;
      // If key setup fails the exception is printed and the ciphers stay null; later encrypt and
      // decrypt calls then fail inside their own try and return their input.
      try {
         PBEKeySpec keySpec = new PBEKeySpec(strings[2].toCharArray(), this.salt, 19);
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[3]);
         SecretKey key = keyFactory.generateSecret(keySpec);
         this.encryptCipher = Cipher.getInstance(key.getAlgorithm());
         this.decryptCipher = Cipher.getInstance(key.getAlgorithm());
         PBEParameterSpec paramSpec = new PBEParameterSpec(this.salt, 19);
         this.encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
         this.decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public String encrypt(String value) {
      try {
         if (SiteProfile.guardCount != 0 || value == null || value.equals("")) {
            return value;
         } else {
            // Text is encoded with the charset named by strings[1], encrypted in one doFinal call,
            // and Base64-encoded so the result is plain text.
            byte[] bytes = value.getBytes(strings[1]);
            byte[] encrypted = this.encryptCipher.doFinal(bytes);
            return Base64.getEncoder().encodeToString(encrypted);
         }
      } catch (Exception e) {
         // On any failure it prints strings[0] and returns the input unchanged, so the caller gets
         // the plain value back.
         System.out.println(strings[0]);
         return value;
      }
   }

   public String decrypt(String encrypted) {
      try {
         if (SiteProfile.guardCount != 0 || encrypted == null || encrypted.equals("")) {
            return encrypted;
         } else {
            // A value that is not valid Base64 or does not decrypt lands in the catch and is
            // returned as-is, so plain text given here comes back unchanged.
            byte[] dec = Base64.getDecoder().decode(encrypted);
            byte[] utf8 = this.decryptCipher.doFinal(dec);
            String decrypted = new String(utf8, strings[1]);
            return decrypted;
         }
      } catch (Exception e) {
         return encrypted;
      }
   }

   // Reverses the XOR obfuscation applied to the constant strings.
   private static String decode(String value) {
      char[] chars = value.toCharArray();
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         char key;
         switch(i % 5) {
         case 0:
            key = 49;
            break;
         case 1:
            key = 106;
            break;
         case 2:
            key = 71;
            break;
         case 3:
            key = 98;
            break;
         default:
            key = 20;
         }

         // The key cycles by index modulo 5, so index 0 uses 49 and index 8 uses 98 (8 % 5 = 3).
         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}
