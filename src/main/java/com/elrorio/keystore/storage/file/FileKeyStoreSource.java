/*
 * Loads a KeyStore of a fixed type, with an optional provider, from a stream supplied by the
 * caller. It unlocks the store with the password inherited from KeyStoreSourceBase.
 */
package com.elrorio.keystore.storage.file;

import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;
import com.elrorio.io.crypto.StreamLoader;
import com.elrorio.keystore.KeyStoreUtils;
import com.elrorio.keystore.storage.KeyStoreSourceBase;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

public class FileKeyStoreSource extends KeyStoreSourceBase implements StreamLoader<KeyStore> {

    private final String type;
	private final String provider;
	private static final String[] strings = {
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 * type must be non-null. A null or empty provider makes KeyStoreUtils.getInstance use the
	 * default provider lookup.
	 */
	public FileKeyStoreSource(String type, String provider, String password) {
		super(password);
		Assertions.notNull(type);
		this.type = type;
		this.provider = provider;
	}

	/**
	 * The stream is left open for the caller. An unknown type or provider, a wrong password or a
	 * malformed stream are all rethrown as IOException.
	 */
	public KeyStore load(InputStream inputStream) throws IOException {
		try {
            KeyStore keyStore = KeyStoreUtils.getInstance(type, provider);
            keyStore.load(inputStream, password);
			return keyStore;
		} catch (Exception e) {
			throw IoUtils.toIOException(e);
		}
	}

	@Override
	public String toString() {
		// Appends the base class's toString after this class's type and provider.
		return strings[0] + type + '\'' +
			strings[2] + provider + '\'' +
			strings[1] + super.toString();
	}

	// Decodes an encoded string constant.
	private static String decode(String encoded) {
		// Same five-mask XOR by index modulo 5, with masks specific to this class.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 123;
					break;
				case 1:
					mask = 31;
					break;
				case 2:
					mask = 65;
					break;
				case 3:
					mask = 37;
					break;
				default:
					mask = 24;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
