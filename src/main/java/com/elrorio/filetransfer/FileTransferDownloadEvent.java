/*
 * Event raised when a download finishes, carrying the file name, remote directory, path, byte
 * count, duration and whether it was cut short; accept routes it to download.
 */
package com.elrorio.filetransfer;

/**
 * Sent when a download ends.
 */
public class FileTransferDownloadEvent extends FileTransferEvent
{
    private final String fileName;
    private final String directory;
    private final String path;
    private final long size;
    private final long time;
    /**
     * In SftpTransfer this is true when the copy loop stopped because of an interrupt. size then
     * holds the position reached, offset included: a resume at 1000 that copies 500 more gives
     * 1500.
     */
    private final boolean interrupted;

    public FileTransferDownloadEvent(Object source, String fileName, String directory, String path, long size, long time, boolean interrupted) {
        super(source);
        this.fileName = fileName;
        this.directory = directory;
        this.path = path;
        this.size = size;
        this.time = time;
        this.interrupted = interrupted;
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

    public boolean isInterrupted() {
        return interrupted;
    }

    public void accept(FileTransferListener listener) {
        listener.download(this);
    }
}
