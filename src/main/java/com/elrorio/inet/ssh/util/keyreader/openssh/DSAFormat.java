/*
 * Reads a DSA key pair from the record's key data, laid out as a tagged sequence of six integers:
 * version, p, q, g, y and x. Each field is a tag byte, read and discarded, followed by a
 * length-prefixed integer read through DataReader.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.client.common.control.Options;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends OpenSSHFormat {
	private static final String algorithm;
	
	// Decodes the obfuscated algorithm name.
	static {
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 11;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 110;
					break;
				default:
					key = 87;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		algorithm = "DSA";
	}
	
	@Override
	protected String getAlgorithm() {
		return algorithm;
	}

	@Override
	protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
		int state = OpenSSHFormat.flag;
		DataReader dataReader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
		// The outer tag and sequence length are skipped and not checked against the data size.
		dataReader.readByte();
		dataReader.readLength();
		// The first integer is the version and is discarded.
		dataReader.readByte();
		dataReader.readBigInteger();
		dataReader.readByte();
		BigInteger p = dataReader.readBigInteger();
		dataReader.readByte();
		BigInteger q = dataReader.readBigInteger();
		dataReader.readByte();
		BigInteger g = dataReader.readBigInteger();
		dataReader.readByte();
		BigInteger y = dataReader.readBigInteger();
		dataReader.readByte();
		BigInteger x = dataReader.readBigInteger();
		// The public spec takes y and the private spec x; both share p, q and g.
		KeyPairSpec pair = new KeyPairSpec(algorithm, new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
		// Options.flag is flipped only when OpenSSHFormat.flag was nonzero on entry.
		if (state != 0) {
			Options.flag = !Options.flag;
		}
		return pair;
	}
}
