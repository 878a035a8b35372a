/*
 * Immutable event naming the source client, the destination client and the path whose copy between
 * them starts.
 */
package com.elrorio.inet.transfer;

import java.util.EventObject;

/**
 * Sent when the copy of a path between two servers starts.
 */
public class TransferStartEvent extends EventObject
{
    private final FileTransferClient destination;
    private final String path;

    public TransferStartEvent(FileTransferClient source, FileTransferClient destination, String path) {
        // EventObject keeps the source client, and getSource returns it typed as Object.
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
