/*
 * Event for a remote rename; accept routes it to renameFile. SftpTransfer fills in the old and new
 * names as the caller gave them, plus the current remote directory.
 */
package com.elrorio.filetransfer;

/**
 * Sent when a remote file is renamed.
 */
public class FileTransferRenameFileEvent extends FileTransferEvent
{
    private final String oldName;
    private final String newName;
    private final String directory;

    public FileTransferRenameFileEvent(Object source, String oldName, String newName, String directory) {
        super(source);
        this.oldName = oldName;
        this.newName = newName;
        this.directory = directory;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }

    public String getDirectory() {
        return directory;
    }

    public void accept(FileTransferListener listener) {
        listener.renameFile(this);
    }
}
