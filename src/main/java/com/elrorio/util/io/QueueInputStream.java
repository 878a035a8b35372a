/*
 * Adapts a ReadWriteQueue to InputStream. Bulk reads go straight to the queue, and the single-byte
 * read is built on the bulk read.
 */
package com.elrorio.util.io;

import com.elrorio.io.crypto.ReadWriteQueue;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what a {@link QueueOutputStream} writes into the same {@link ReadWriteQueue}.
 */
public class QueueInputStream extends InputStream {

    private final ReadWriteQueue queue;

    public QueueInputStream(ReadWriteQueue queue) {
        this.queue = queue;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        // Loops while the queue reports zero bytes. read() therefore returns a byte widened to
        // 0–255, or -1 once the queue gives a negative count.
        do {
            n = read(one, 0, 1);
        } while (n == 0);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        return queue.read(buffer, off, len);
    }

    @Override
    public void close() {
        queue.close();
    }
}
