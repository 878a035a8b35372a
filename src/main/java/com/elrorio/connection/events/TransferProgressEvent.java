/*
 * Carries a snapshot of one file's progress: the source and target names, the bytes moved so far
 * out of totalBytes, and the mode. All fields are final and set only in the constructor.
 */
package com.elrorio.connection.events;

/** Bytes moved so far of one file. */
public class TransferProgressEvent {
    private final String source;
    private final String target;
    private final long bytes;
    private final long totalBytes;
    private final int mode;

    public TransferProgressEvent(String source, String target, long bytes, long totalBytes, int mode) {
        this.source = source;
        this.target = target;
        this.bytes = bytes;
        this.totalBytes = totalBytes;
        this.mode = mode;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public long getBytes() {
        return bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getMode() {
        return mode;
    }
}
