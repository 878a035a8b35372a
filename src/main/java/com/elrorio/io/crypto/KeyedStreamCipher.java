/*
 * Wraps input and output streams with javax.crypto Cipher streams in CBC mode with PKCS5 padding,
 * using one algorithm name both for the transformation and for the key. Every encrypt or decrypt
 * call builds its own Cipher through createCipher, so wrapped streams share no cipher state, and
 * any setup failure is rethrown as a StreamException.
 */
package com.elrorio.io.crypto;

import com.elrorio.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyedStreamCipher implements StreamCipher {

    private static final String transformFormat;

    private final String algorithm;
    /**
     * Held by reference, so the caller's array is used directly when each Cipher is initialised.
     */
    private final byte[] key;

    static {
        transformFormat = decode("");
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 96;
                    break;
            }

            // The key is picked by position modulo 5, and XOR with it restores the original
            // character.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    public KeyedStreamCipher(String algorithm, byte[] key) {
        Preconditions.notNull(algorithm);
        this.algorithm = algorithm;
        Preconditions.notNull(key);
        this.key = key;
    }

    public InputStream encrypt(InputStream source) throws IOException {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            return new CipherInputStream(source, cipher);
        }
        catch (Exception e) {
            // Failures from getInstance or init, such as an unknown algorithm or a key of the
            // wrong length, come out here as StreamException.
            throw new StreamException(e);
        }
    }

    public InputStream decrypt(InputStream source) throws IOException {
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            return new CipherInputStream(source, cipher);
        }
        catch (Exception e) {
            throw new StreamException(e);
        }
    }

    /**
     * Bytes written to the returned stream are encrypted before reaching source; closing it writes
     * the final padded block.
     */
    public OutputStream encrypt(OutputStream source) throws IOException {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            return new CipherOutputStream(source, cipher);
        }
        catch (Exception e) {
            throw new StreamException(e);
        }
    }

    public OutputStream decrypt(OutputStream source) throws IOException {
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            return new CipherOutputStream(source, cipher);
        }
        catch (Exception e) {
            throw new StreamException(e);
        }
    }

    private Cipher createCipher(int mode) throws Exception {
        // For example, algorithm AES gives AES/CBC/PKCS5Padding.
        Cipher cipher = Cipher.getInstance(String.format("%s/CBC/PKCS5Padding", algorithm));
        // Sized from the cipher's block size, so with AES the IV array has 16 bytes.
        byte[] iv = new byte[cipher.getBlockSize()];
        cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher;
    }
}
