package com.elrorio.ftpapplet.transfer;

/** A transfer could not be made for a site profile. */
public class TransferException extends Exception {

    public TransferException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
