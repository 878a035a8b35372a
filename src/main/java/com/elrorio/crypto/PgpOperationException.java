/*
 * Checked exception wrapping the cause when a PGP operation cannot be created.
 */
package com.elrorio.crypto;

public class PgpOperationException extends Exception {

    public PgpOperationException(Throwable cause) {
        super(cause);
    }
}
