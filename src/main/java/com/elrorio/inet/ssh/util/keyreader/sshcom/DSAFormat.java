/*
 * Rebuilds a DSA key pair from a Record's key blob as one SSHComFormat subclass, reporting "DSA"
 * as its algorithm. restoreKeyPair unwraps one length-prefixed string with DataReader, reads six
 * mpints from inside it, and hands the DSA values to KeyPairSpec as matching public and private
 * specs.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends SSHComFormat {
    private static final String ALGORITHM;

    @Override
    protected String getAlgorithm() {
        return ALGORITHM;
    }

    @Override
    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader dataReader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        // The outer blob holds one length-prefixed string, and a second reader walks the mpints
        // inside it, so any bytes after that string are never read.
        DataReader keyDataReader = new DataReader(new ByteArrayInputStream(dataReader.readStringAsByteArray()));
        // The first mpint is read only to step past it; its value is dropped.
        keyDataReader.readMpint();
        BigInteger p = keyDataReader.readMpint();
        // The stored order is p, g, q, while the JCA specs take p, q, g, so the reads must stay in
        // this order even though the constructor arguments differ.
        BigInteger g = keyDataReader.readMpint();
        BigInteger q = keyDataReader.readMpint();
        BigInteger y = keyDataReader.readMpint();
        BigInteger x = keyDataReader.readMpint();
        return new KeyPairSpec(ALGORITHM, new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
    }

    static {
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 119;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        ALGORITHM = "DSA";
    }
}
