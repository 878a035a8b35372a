package com.elrorio.filetransfer;

/**
 * Sent when the connection to a host is made.
 */
public class FileTransferConnectedEvent extends FileTransferEvent
{
    private final String hostname;

    public FileTransferConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public void accept(FileTransferListener listener) {
        listener.connected(this);
    }
}
