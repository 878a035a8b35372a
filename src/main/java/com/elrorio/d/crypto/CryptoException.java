package com.elrorio.d.crypto;

/** A cipher or digest could not be set up or run. */
public class CryptoException extends Exception {

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
