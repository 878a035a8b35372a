/*
 * Event carrying the text of a command sent to the server; accept routes it to commandSent.
 * FtpsEventAdapter raises one for each command the FTPS client reports.
 */
package com.elrorio.filetransfer;

/**
 * Sent when a command goes to the server.
 */
public class FileTransferCommandEvent extends FileTransferEvent
{
    private final String command;

    public FileTransferCommandEvent(Object source, String command) {
        super(source);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void accept(FileTransferListener listener) {
        listener.commandSent(this);
    }
}
