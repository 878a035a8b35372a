/*
 * Event naming the host whose connection closed; accept routes it to disconnected. SftpTransfer
 * raises it only when disconnect finds an open connection.
 */
package com.elrorio.filetransfer;

/**
 * Sent when the connection to a host is closed.
 */
public class FileTransferDisconnectedEvent extends FileTransferEvent
{
    private final String hostname;

    public FileTransferDisconnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public void accept(FileTransferListener listener) {
        listener.disconnected(this);
    }
}
