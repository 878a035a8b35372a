/*
 * Adapts a ReadWriteQueue to OutputStream. Every write, single-byte writes included, ends in one
 * queue write, and close closes the queue.
 */
package com.elrorio.util.io;

import com.elrorio.io.crypto.ReadWriteQueue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a {@link ReadWriteQueue} for a {@link QueueInputStream}; closing ends its input.
 */
public class QueueOutputStream extends OutputStream {

    private final ReadWriteQueue queue;

    public QueueOutputStream(ReadWriteQueue queue) {
        this.queue = queue;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
        // The queue gets a copy of only the written range, starting at index 0. Later changes to
        // the caller's buffer therefore cannot reach data already queued.
        queue.write(java.util.Arrays.copyOfRange(buffer, off, off + len), 0, len);
    }

    @Override
    public void close() {
        queue.close();
    }
}
