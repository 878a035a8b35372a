/*
 * Checked exception wrapping the cause of a failed PGP encryption.
 */
package com.elrorio.crypto;

public class EncryptionException extends Exception {

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
