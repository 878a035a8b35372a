/*
 * Describes one registered cipher: a lookup name, a JCE transformation string and a key size, with
 * the base algorithm taken from the transformation. It builds Cipher objects either bare or
 * initialized with a key and IV from an IKeyFactory, which receives this entry's algorithm and key
 * size and the cipher's block size. The keyed path reads the shared static
 * KeyPairSpec.instanceCount before it starts and flips the shared Options.flag afterwards when
 * that count was nonzero.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Assertions;
import com.elrorio.inet.client.common.control.Options;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class CipherFactory$Entry {
	private static final char separator = '/';
	private final String name;
	private final String algorithm;
	private final String jceName;
	private final int keySize;
	private static final String message;

    // Decodes the obfuscated message constant.
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        message = new String(chars).intern();
    }

	public CipherFactory$Entry(String name, String jceName, int keySize) {
		Assertions.notNull(name);
		Assertions.notNull(jceName);
		Assertions.checkRange(keySize, 0L, message);
		this.name = name;
		this.jceName = jceName;
		this.keySize = keySize;
		int delimiterIndex = this.jceName.indexOf('/');
		// The algorithm is everything before the first '/', so "AES/CBC/NoPadding" gives "AES"; a
		// name without a slash is used whole.
		this.algorithm = delimiterIndex >= 0 ? this.jceName.substring(0, delimiterIndex) : this.jceName;
	}

	public String getName() {
		return this.name;
	}

	public String getAlgorithm() {
		return this.algorithm;
	}

	public String getJceName() {
		return this.jceName;
	}

	public int getKeySize() {
		return this.keySize;
	}

	/**
	 * Returns an uninitialized cipher; the caller must call init before using it.
	 */
	public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		return Cipher.getInstance(this.jceName);
	}

	public Cipher createCipher(IKeyFactory keyFactory, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
		int count = KeyPairSpec.instanceCount;
		Cipher cipher = Cipher.getInstance(this.jceName);
		Key key = keyFactory.createKey(this.algorithm, this.keySize);
		// The IV length asked for equals the cipher's block size in bytes, e.g. 16 for a 128-bit
		// block cipher, while createKey gets keySize unchanged.
		AlgorithmParameterSpec spec = new IvParameterSpec(keyFactory.createIv(cipher.getBlockSize()));
		cipher.init(mode, key, spec);
		if (count != 0) {
			Options.flag = !Options.flag;
		}
		return cipher;
	}
}
