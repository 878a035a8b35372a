/*
 * Event raised when an upload finishes, carrying the file name, remote directory, path, byte count
 * and time; accept routes it to upload.
 */
package com.elrorio.filetransfer;

/**
 * Sent when an upload ends; size is -1 when it failed.
 */
public class FileTransferUploadEvent extends FileTransferEvent
{
    private final String fileName;
    private final String directory;
    private final String path;
    /**
     * In SftpTransfer this is the position reached, resume offset included: resuming at 2048 and
     * sending 1024 more bytes reports 3072.
     */
    private final long size;
    private final long time;

    public FileTransferUploadEvent(Object source, String fileName, String directory, String path, long size, long time) {
        super(source);
        this.fileName = fileName;
        this.directory = directory;
        this.path = path;
        this.size = size;
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /** Returns the elapsed time in milliseconds. */
    public long getTime() {
        return time;
    }

    public void accept(FileTransferListener listener) {
        listener.upload(this);
    }
}
