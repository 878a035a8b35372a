/*
 * Carries the facts of one completed file transfer to listeners. These are the source and target
 * names, the direction, the index of the worker that moved the file, the mode, the size, the
 * last-modified time and a FileTransfer reference. Every field is final and set only in the
 * constructor, so other threads can read the event's fields once it is constructed without further
 * locking.
 */
package com.elrorio.connection.events;

import com.elrorio.filetransfer.FileTransfer;

/** One file was moved: direction 1 is a download, 0 an upload. */
public class TransferCompletedEvent {
    private final String source;
    private final String target;
    private final int direction;
    private final int workerIndex;
    private final int mode;
    private final long size;
    private final long lastModified;
    private final FileTransfer transfer;

    public TransferCompletedEvent(String source, String target, int direction, int workerIndex, int mode,
                                  long size, long lastModified, FileTransfer transfer) {
        this.source = source;
        this.target = target;
        this.direction = direction;
        this.workerIndex = workerIndex;
        this.mode = mode;
        this.size = size;
        this.lastModified = lastModified;
        this.transfer = transfer;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public int getDirection() {
        return direction;
    }

    public int getWorkerIndex() {
        return workerIndex;
    }

    public int getMode() {
        return mode;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public FileTransfer getTransfer() {
        return transfer;
    }
}
