/*
 * Keeps a registry of cipher entries looked up by name without regard to case, since each map key
 * is stored upper-cased while each entry keeps the name as given. Callers add entries, then ask by
 * name for a bare cipher, an encrypting or decrypting cipher keyed through an IKeyFactory, or the
 * entry's algorithm and key size. Adding a name already present and using an absent one both fail
 * through Assertions before the map is touched. A process-wide instance comes from a synchronized
 * getter that creates it lazily, but only while KeyPairSpec.instanceCount is zero.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Assertions;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CipherFactory {
	private final HashMap entries;
	private static CipherFactory instance;
	private static final String[] messages;

    // Decodes the obfuscated message constants.
    static {
        String[] strings = new String[2];
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        strings[0] = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        for (int index = 0; index < chars2.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars2[index] = (char) (chars2[index] ^ key);
        }
        strings[1] = new String(chars2).intern();
        messages = strings;
    }

	/**
	 * When the count is nonzero the stored instance is returned as is, which is null if none was
	 * created yet.
	 */
	public static synchronized CipherFactory getGlobalInstance() {
		CipherFactory result = instance;
		if (KeyPairSpec.instanceCount == 0) {
			if (result == null) {
				instance = new CipherFactory();
			}
			result = instance;
		}
		return result;
	}

	public CipherFactory() {
		this.entries = new HashMap();
	}

	/**
	 * Copies the map, not the entries: both factories share the same entry objects, whose fields
	 * are final, but a later add or remove on one leaves the other's map unchanged.
	 */
	public CipherFactory(CipherFactory base) {
		this.entries = new HashMap();
		Assertions.notNull(base);
		this.entries.putAll(base.entries);
	}

	public void add(String name, String jceName, int keyBits) {
		// The duplicate test is case-insensitive, so adding "aes" after "AES" fails; a null name
		// fails in toUpperCase with a NullPointerException.
		Assertions.isTrue(!contains(name), messages[0]);
		this.entries.put(name.toUpperCase(), new CipherFactory$Entry(name, jceName, keyBits));
	}

	public void remove(String name) {
		Assertions.isTrue(contains(name), messages[1]);
		this.entries.remove(name.toUpperCase());
	}

	public void clear() {
		this.entries.clear();
	}

	public boolean contains(String name) {
		return this.entries.containsKey(name.toUpperCase());
	}

	public Cipher createCipher(String name) throws NoSuchAlgorithmException, NoSuchPaddingException {
		return getEntry(name).createCipher();
	}

	public Cipher createEncipher(String name, IKeyFactory keyFactory) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
		// Mode 1 is Cipher.ENCRYPT_MODE.
		return getEntry(name).createCipher(keyFactory, 1);
	}

	public Cipher createDecipher(String name, IKeyFactory keyFactory) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
		// Mode 2 is Cipher.DECRYPT_MODE.
		return getEntry(name).createCipher(keyFactory, 2);
	}

	public String getAlgorithm(String name) {
		return getEntry(name).getAlgorithm();
	}

	public int getKeySize(String name) {
		return getEntry(name).getKeySize();
	}

	/**
	 * Every lookup goes through here, so an unknown name fails the same assertion as remove
	 * instead of yielding null.
	 */
	private CipherFactory$Entry getEntry(String name) {
		Assertions.isTrue(contains(name), messages[1]);
		return (CipherFactory$Entry) this.entries.get(name.toUpperCase());
	}
}
