/*
 * Event raised while a file moves, carrying the file, directory and path, a mode, the bytes since
 * the previous event, the running count and the expected total; accept routes it to progress.
 */
package com.elrorio.filetransfer;

/**
 * Sent while a file is transferred.
 */
public class FileTransferProgressEvent extends FileTransferEvent
{
    private final String fileName;
    private final String directory;
    private final String path;
    /**
     * SftpTransfer and the progress streams pass 0 for uploads and 1 for downloads.
     */
    private final int mode;
    private final long delta;
    /**
     * Position in the whole file, so a transfer resumed at an offset starts counting from that
     * offset.
     */
    private final long bytes;
    /**
     * SftpTransfer passes -1 here, because its copy loop is not told the file size.
     */
    private final long totalBytes;

    public FileTransferProgressEvent(Object source, String fileName, String directory, String path, int mode, long delta, long bytes, long totalBytes) {
        super(source);
        this.fileName = fileName;
        this.directory = directory;
        this.path = path;
        this.mode = mode;
        this.delta = delta;
        this.bytes = bytes;
        this.totalBytes = totalBytes;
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

    public int getMode() {
        return mode;
    }

    /** Returns the bytes since the last progress event. */
    public long getDelta() {
        return delta;
    }

    public long getBytes() {
        return bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void accept(FileTransferListener listener) {
        listener.progress(this);
    }
}
