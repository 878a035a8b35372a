/*
 * Reads the decrypted key bytes as a DER sequence of nine integers and builds the RSA public and
 * CRT private key specs from them.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/** An OpenSSH RSA private key: the DER RSAPrivateKey sequence. */
public class RSAFormat extends OpenSSHFormat {

    @Override
    protected String getAlgorithm() {
        return "RSA";
    }

    @Override
    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader in = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        // Skips the sequence tag and length; the readByte inside the loop skips each integer's own
        // tag.
        in.readByte();
        in.readLength();
        BigInteger[] v = new BigInteger[9];
        for (int i = 0; i < v.length; i++) {
            in.readByte();
            v[i] = in.readBigInteger();
        }
        // Values run v[0] version, v[1] modulus, v[2] public exponent, then private exponent, the
        // two primes, the two CRT exponents and the coefficient.
        return new KeyPairSpec(getAlgorithm(), new RSAPublicKeySpec(v[1], v[2]),
                new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
    }
}
