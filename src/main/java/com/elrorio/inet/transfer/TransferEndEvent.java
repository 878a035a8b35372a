package com.elrorio.inet.transfer;

import java.util.EventObject;

/**
 * Sent when the copy of a path between two servers ends.
 */
public class TransferEndEvent extends EventObject
{
    private final FileTransferClient destination;
    private final String path;

    public TransferEndEvent(FileTransferClient source, FileTransferClient destination, String path) {
        super(source);
        this.destination = destination;
        this.path = path;
    }

    public FileTransferClient getDestination() {
        return destination;
    }

    public String getPath() {
        return path;
    }
}
