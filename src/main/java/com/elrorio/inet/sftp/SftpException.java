/*
 * An IOException subtype, so SFTP failures pass through ordinary I/O throws clauses.
 */
package com.elrorio.inet.sftp;

import java.io.IOException;

/** An SFTP operation failed. */
public class SftpException extends IOException {

    public SftpException(String message) {
        super(message);
    }

    public SftpException(String message, Throwable cause) {
        super(message, cause);
    }

    public SftpException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns t itself when it is already an SftpException or a subtype, so repeated wrapping adds
     * no layers. Anything else becomes the cause.
     */
    public static SftpException wrap(Throwable t) {
        return t instanceof SftpException ? (SftpException) t : new SftpException(t);
    }
}
