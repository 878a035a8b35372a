package com.elrorio.inet.transfer;

/**
 * Sent when the copy of a path between two servers fails.
 */
public class TransferErrorEvent extends TransferEndEvent
{
    private final Exception exception;

    public TransferErrorEvent(FileTransferClient source, FileTransferClient destination, String path, Exception exception) {
        super(source, destination, path);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
