/*
 * Event for a deleted remote file; accept routes it to deleteFile. In SftpTransfer, path is the
 * name as the caller gave it and directory is the current remote directory.
 */
package com.elrorio.filetransfer;

/**
 * Sent when a remote file is deleted.
 */
public class FileTransferDeleteFileEvent extends FileTransferEvent
{
    private final String path;
    private final String directory;

    public FileTransferDeleteFileEvent(Object source, String path, String directory) {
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
        listener.deleteFile(this);
    }
}
