package com.elrorio.crypto;

import java.math.BigInteger;

/** One half of an RSA key pair: the exponent and the modulus. */
public class RsaKey {

    private final BigInteger exponent;
    private final BigInteger modulus;

    public RsaKey(BigInteger exponent, BigInteger modulus) {
        this.exponent = exponent;
        this.modulus = modulus;
    }

    public BigInteger getExponent() {
        return exponent;
    }

    public BigInteger getModulus() {
        return modulus;
    }
}
