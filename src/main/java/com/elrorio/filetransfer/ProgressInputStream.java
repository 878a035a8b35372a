/*
 * Wraps the upload source so every byte read is counted. Also defines Progress, the counter shared
 * with the download stream. Progress adds each count to a running position and to a pending
 * amount. Once the pending amount reaches the threshold, it raises a progress event on the
 * transfer and resets the pending amount to zero.
 */
package com.elrorio.filetransfer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts what an upload reads before compression and raises a progress event each threshold.
 */
class ProgressInputStream extends FilterInputStream {

    private final Progress progress;

    ProgressInputStream(AftpFileTransfer transfer, InputStream input, String filename, String directory, String path,
                        long offset, long size, int threshold) {
        super(input);
        // Mode 0 marks upload, and the running position starts at offset so resumed uploads report
        // their place in the whole file.
        progress = new Progress(transfer, filename, directory, path, 0, offset, size, threshold);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream adds 0, which flushes any pending count as a last event.
        progress.add(b < 0 ? 0 : 1);
        return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int n = super.read(buffer, off, len);
        // Math.max turns the -1 of end of stream into 0, so the array read flushes the same way
        // the single-byte read does.
        progress.add(Math.max(n, 0));
        return n;
    }

    /** The count shared with {@link ProgressOutputStream}. */
    static final class Progress {

        private final AftpFileTransfer transfer;
        private final String filename;
        private final String directory;
        private final String path;
        private final int mode;
        private final long size;
        private final int threshold;
        private long bytes;
        private long pending;

        Progress(AftpFileTransfer transfer, String filename, String directory, String path, int mode, long offset,
                 long size, int threshold) {
            this.transfer = transfer;
            this.filename = filename;
            this.directory = directory;
            this.path = path;
            this.mode = mode;
            this.bytes = offset;
            this.size = size;
            this.threshold = threshold;
        }

        void add(long count) {
            bytes += count;
            pending += count;
            // Example with threshold 8192: reads of 5000 and then 4000 raise one event with delta
            // 9000. A later count of 0 flushes any remainder, and repeated zeros with nothing
            // pending raise no event. With a threshold of 0, every call raises an event, even one
            // that adds nothing.
            if (pending >= threshold || (count == 0 && pending > 0)) {
                transfer.raiseEvent(new FileTransferProgressEvent(transfer, filename, directory, path, mode, pending,
                        bytes, size));
                pending = 0;
            }
        }
    }
}
