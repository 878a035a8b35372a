/*
 * Supplies the key and IV for decrypting a passphrase-protected key, storing the passphrase as
 * UTF-8 bytes and its own copy of the IV. createKey fills the key by chained MD5: each 16-byte
 * block is the MD5 of the previous block (none for the first), the passphrase and the first 8 IV
 * bytes, and the result is cut to the requested length. createIv returns the stored IV cut or
 * zero-padded to the requested length. Both methods treat their size argument as a byte count.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.util.Assertions;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {
    private static final int digestLength = 16;
    private static final String digestAlgorithm;
    private static final String encoding;
    private static final String sizeMessage;
    private final byte[] passphrase;
    private final byte[] iv;

    // Decodes the obfuscated string constants.
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        sizeMessage = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        for (int index = 0; index < chars2.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars2[index] = (char) (chars2[index] ^ key);
        }
        digestAlgorithm = "MD5";
        char[] chars3 = "".toCharArray();
        for (int index = 0; index < chars3.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars3[index] = (char) (chars3[index] ^ key);
        }
        encoding = "UTF-8";
    }

    public KeyFactory(String passphrase, byte[] iv) {
        Assertions.notNull(passphrase);
        Assertions.notNull(iv);
        try {
            this.passphrase = passphrase.getBytes(encoding);
            // The IV is cloned here and in getIv, so changes to the caller's array or a returned
            // array never reach the stored copy.
            this.iv = iv.clone();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException(e.getMessage());
        }
    }

    public String getPassphrase() {
        try {
            return new String(this.passphrase, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public byte[] getIv() {
        return this.iv.clone();
    }

    // Derives the key by chaining digests: each block hashes the previous
    // block (if any), the passphrase and the IV.
    public Key createKey(String algorithm, int bits) throws NoSuchAlgorithmException {
        int state = OpenSSHFormat.flag;
        Assertions.notNull(algorithm);
        Assertions.checkRange(bits, 0L, sizeMessage);
        byte[] keyBits = new byte[paddedLength(bits)];
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
        int offset = 0;
        while (offset <= keyBits.length - 16) {
            digest.update(this.passphrase);
            // Precondition: the IV holds at least 8 bytes, or this update throws.
            digest.update(this.iv, 0, 8);
            // digest() resets the digest, and feeding tmp back in right after makes it the prefix
            // of the next block's input.
            byte[] tmp = digest.digest();
            System.arraycopy(tmp, 0, keyBits, offset, tmp.length);
            digest.update(tmp, 0, tmp.length);
            offset += 16;
            // When OpenSSHFormat.flag is nonzero only one block is produced.
            if (state != 0) {
                break;
            }
        }
        // Only the first bits bytes are kept: bits = 24 pads to 32, runs two MD5 rounds and keeps
        // 24 bytes.
        return new SecretKeySpec(keyBits, 0, bits, algorithm);
    }

    public byte[] createIv(int bits) {
        Assertions.checkRange(bits, 0L, sizeMessage);
        byte[] key = new byte[bits];
        // Example: length 8 with a 16-byte IV copies its first 8 bytes; length 16 with an 8-byte
        // IV leaves the last 8 bytes zero.
        int len = Math.min(key.length, this.iv.length);
        System.arraycopy(this.iv, 0, key, 0, len);
        return key;
    }

    /**
     * Raises the length to at least 16 and then to the next multiple of 16: 0 or 16 gives 16, 24
     * gives 32, 33 gives 48. When OpenSSHFormat.flag is nonzero it returns keyLen % 16 instead.
     */
    private int paddedLength(int keyLen) {
        int state = OpenSSHFormat.flag;
        int keyLen2 = keyLen;
        if (state == 0) {
            keyLen2 = keyLen2 > 16 ? keyLen : 16;
        }
        int remainder = keyLen2 % 16;
        int result = remainder;
        if (state == 0) {
            if (remainder != 0) {
                keyLen2 += 16 - remainder;
            }
            result = keyLen2;
        }
        return result;
    }
}
