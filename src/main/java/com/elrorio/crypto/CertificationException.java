/*
 * Checked exception wrapping the cause of a failed key certification.
 */
package com.elrorio.crypto;

public class CertificationException extends Exception {

    public CertificationException(Throwable cause) {
        super(cause);
    }
}
