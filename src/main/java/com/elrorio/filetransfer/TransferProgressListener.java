/*
 * Turns the running byte count that a data channel reports into progress events on the transfer:
 * each call raises one event with the bytes added since the previous call and the position in the
 * whole file, counted on from the starting offset.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.client.ProgressListener;

/**
 * Raises the progress events of an accelerated-protocol transfer from its data channel's count.
 */
class TransferProgressListener implements ProgressListener {

    private final AftpFileTransfer transfer;
    private final String filename;
    private final String directory;
    private final String path;
    private final int mode;
    private final long offset;
    private final long size;
    private long last;

    TransferProgressListener(AftpFileTransfer transfer, String filename, String directory, String path, int mode,
                             long offset, long size) {
        this.transfer = transfer;
        this.filename = filename;
        this.directory = directory;
        this.path = path;
        this.mode = mode;
        this.offset = offset;
        this.size = size;
    }

    public void bytesTransferred(long bytes) {
        // The count passed in is cumulative, so the change is taken against the previous one: with
        // offset 1000, counts 4096 then 10240 give deltas 4096 and 6144 at positions 5096 and
        // 11240.
        long delta = bytes - last;
        last = bytes;
        transfer.raiseEvent(new FileTransferProgressEvent(transfer, filename, directory, path, mode, delta,
                offset + bytes, size));
    }
}
