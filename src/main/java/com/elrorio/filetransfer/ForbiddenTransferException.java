package com.elrorio.filetransfer;

/**
 * A WebDAV request the server refused with 403 Forbidden.
 */
public class ForbiddenTransferException extends FileTransferException {

    public ForbiddenTransferException(String message) {
        super(message);
    }
}
