/*
 * Rebuilds an RSA key pair from a Record's key blob as one SSHComFormat subclass, reporting "RSA"
 * as its algorithm. restoreKeyPair unwraps the blob's single length-prefixed string and reads
 * three mpints from it in a fixed order.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RSAFormat extends SSHComFormat {
    private static final String ALGORITHM;

    @Override
    protected String getAlgorithm() {
        return ALGORITHM;
    }

    @Override
    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader dataReader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        DataReader keyDataReader = new DataReader(new ByteArrayInputStream(dataReader.readStringAsByteArray()));
        // The stored order is public exponent, private exponent, modulus. Reading stops after the
        // third field, so any later fields in the string are ignored, and the private spec carries
        // only the modulus and the private exponent.
        BigInteger publicExponent = keyDataReader.readMpint();
        BigInteger privateExponent = keyDataReader.readMpint();
        BigInteger modulus = keyDataReader.readMpint();
        return new KeyPairSpec(ALGORITHM, new RSAPublicKeySpec(modulus, publicExponent), new RSAPrivateKeySpec(modulus, privateExponent));
    }

    static {
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 60;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        ALGORITHM = "RSA";
    }
}
