/*
 * Turns a text passphrase into cipher keys and initialisation vectors. The passphrase is kept as
 * its UTF-8 bytes. createKey chains MD5 digests of those bytes into 16-byte blocks until it has
 * enough material, then cuts the result to the requested length. createIv returns a zero-filled
 * array. The only state is the passphrase bytes, so calls can come in any order.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Assertions;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {
    private static final String MSG;
    private static final String CHAR_SET;
    private static final String IV_SIZE_MESSAGE;
    /**
     * Equals the MD5 digest length, so each pass of the loop in createKey fills exactly one block.
     */
    private static final int BLOCK_SIZE = 16;
    private final byte[] passphrase;

    public KeyFactory(String passphrase) {
        Assertions.notNull(passphrase);
        try {
            this.passphrase = passphrase.getBytes(CHAR_SET);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception is only rethrown
            // unchecked, keeping just its message.
            throw new RuntimeException(e.getMessage());
        }
    }

    public String getPassphrase() {
        try {
            return new String(this.passphrase, CHAR_SET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public Key createKey(String algorithm, int size) {
        try {
            MessageDigest instance = MessageDigest.getInstance(MSG);
            // The buffer is rounded up to whole blocks so the loop can copy full digests. For size
            // 24, the buffer is 32 bytes and takes two passes: MD5(passphrase), then
            // MD5(passphrase followed by that first block).
            byte[] keyBytes = new byte[paddedKeyLength(size)];
            int offset = 0;
            // each block is the digest of the passphrase followed by all previous blocks
            while (offset <= keyBytes.length - BLOCK_SIZE) {
                instance.update(this.passphrase);
                instance.update(keyBytes, 0, offset);
                // digest() also resets the MessageDigest, so the next pass starts clean.
                System.arraycopy(instance.digest(), 0, keyBytes, offset, BLOCK_SIZE);
                offset += BLOCK_SIZE;
            }
            // Only the first size bytes become the key, for example 24 of the 32. Any failure here
            // or above becomes a RuntimeException that holds only the message.
            return new SecretKeySpec(keyBytes, 0, size, algorithm);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public byte[] createIv(int size) {
        Assertions.notLessThan(size, 0L, IV_SIZE_MESSAGE);
        // The IV is all zero bytes of the requested length, so equal sizes always give equal
        // content.
        return new byte[size];
    }

    private int paddedKeyLength(int length) {
        // Sizes of 16 or less, including zero and negatives, get one block. Larger sizes round up
        // to a multiple of 16, so 17 gives 32 and 32 stays 32.
        if (length <= 16) {
            length = BLOCK_SIZE;
        }
        int remainder = length % BLOCK_SIZE;
        return remainder != 0 ? length + (BLOCK_SIZE - remainder) : length;
    }

    static {
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 124;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        IV_SIZE_MESSAGE = new String(charArray).intern();
        char[] charArray2 = "".toCharArray();
        for (int i2 = 0; i2 < charArray2.length; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 124;
                    break;
            }
            charArray2[i2] = (char) (charArray2[i2] ^ key);
        }
        MSG = "MD5";
        char[] charArray3 = "".toCharArray();
        for (int i3 = 0; i3 < charArray3.length; i3++) {
            int key;
            switch (i3 % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 124;
                    break;
            }
            charArray3[i3] = (char) (charArray3[i3] ^ key);
        }
        CHAR_SET = "UTF-8";
    }
}
