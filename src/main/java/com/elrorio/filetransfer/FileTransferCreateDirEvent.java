/*
 * Event for a created remote folder; accept routes it to createDir. In SftpTransfer, path is the
 * name as the caller gave it and directory is the current remote directory.
 */
package com.elrorio.filetransfer;

/**
 * Sent when a remote directory is created.
 */
public class FileTransferCreateDirEvent extends FileTransferEvent
{
    private final String path;
    private final String directory;

    public FileTransferCreateDirEvent(Object source, String path, String directory) {
        super(source);
        this.path = path;
        this.directory = directory;
    }

    public String getPath() {
        return path;
    }

    public String getDirectory() {
        return directory;
    }

    public void accept(FileTransferListener listener) {
        listener.createDir(this);
    }
}
