package com.elrorio.filetransfer;

/**
 * The server refused the login.
 */
public class ConnectionRejectedException extends FileTransferException {

    public ConnectionRejectedException() {
        super("");
    }
}
