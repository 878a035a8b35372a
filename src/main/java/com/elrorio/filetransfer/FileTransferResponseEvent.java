/*
 * Event carrying a reply from the server as text; accept routes it to responseReceived.
 * FtpsEventAdapter raises one for each reply the client reports.
 */
package com.elrorio.filetransfer;

/**
 * Sent when a reply comes from the server.
 */
public class FileTransferResponseEvent extends FileTransferEvent
{
    private final String response;

    public FileTransferResponseEvent(Object source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public void accept(FileTransferListener listener) {
        listener.responseReceived(this);
    }
}
