/*
 * Event carrying the new remote directory; accept routes it to the listener's changeDir.
 * SftpTransfer passes the resolved path once the change has succeeded.
 */
package com.elrorio.filetransfer;

/**
 * Sent when the remote directory changes.
 */
public class FileTransferChangeDirEvent extends FileTransferEvent
{
    private final String directory;

    public FileTransferChangeDirEvent(Object source, String directory) {
        super(source);
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    public void accept(FileTransferListener listener) {
        listener.changeDir(this);
    }
}
