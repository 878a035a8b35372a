/*
 * Runs a daemon thread that reads the input and cuts it into segments of segmentSize bytes,
 * grouped batchSize to a chunk. The chunks go through a four-place queue to the thread that calls
 * readChunk. The queue limits read-ahead to four chunks plus the one being built, and the reader
 * blocks while it is full. The end of input and read errors travel through the same queue, so
 * readChunk meets them only after the chunks read before them. Every chunk gets the same pace
 * object, so all chunks of a session share one send schedule.
 */
package com.elrorio.inet.fetch;

import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads the sending side's input ahead in a thread of its own and cuts it into chunks of
 * segments.
 */
public class Reader2 implements Runnable {

    /**
     * Sentinel queued after the last chunk; it is a private object, so it cannot be mistaken for a
     * chunk or an exception.
     */
    private static final Object END = new Object();

    private final int session;
    private final InputStream input;
    private final int segmentSize;
    private final int batchSize;
    private final int maxRetries;
    private final AtomicLong pace = new AtomicLong();
    private final BlockingQueue<Object> ready = new ArrayBlockingQueue<Object>(4);

    private int nextId;
    private volatile Thread thread;
    /**
     * Touched only by the thread calling readChunk; once END has been taken, later calls return
     * null instead of blocking on the empty queue.
     */
    private boolean ended;

    public Reader2(int session, InputStream input, int segmentSize, int batchSize, int maxRetries) {
        this.session = session;
        this.input = input;
        this.segmentSize = segmentSize;
        this.batchSize = batchSize;
        this.maxRetries = maxRetries;
    }

    public void start() {
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
        IoUtils.closeQuietly(input);
    }

    /**
     * @return the next chunk, or null once the input has ended.
     */
    public Chunk readChunk() throws IOException {
        if (ended) {
            return null;
        }
        Object next;
        try {
            next = ready.take();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (next instanceof IOException) {
            throw (IOException) next;
        }
        if (next == END) {
            ended = true;
            return null;
        }
        return (Chunk) next;
    }

    public void run() {
        try {
            while (true) {
                Chunk chunk = read();
                ready.put(chunk != null ? chunk : END);
                if (chunk == null) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            try {
                // The error is queued like a chunk, so readChunk throws it after handing out the
                // chunks read before it, and the reading thread then ends.
                ready.put(e);
            } catch (InterruptedException ie) {
                // stopped
            }
        }
    }

    private Chunk read() throws IOException {
        List<byte[]> segments = new ArrayList<byte[]>(batchSize);
        int size = 0;
        while (segments.size() < batchSize) {
            byte[] buffer = new byte[segmentSize];
            int n = 0;
            // Keeps reading until the segment is full or the input ends, since read may return
            // fewer bytes than asked.
            while (n < segmentSize) {
                int r = input.read(buffer, n, segmentSize - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            if (n > 0) {
                // A short last segment is trimmed to its length: with segmentSize 1000, a large
                // enough batchSize and 2500 bytes left, the chunk gets segments of 1000, 1000 and
                // 500 bytes and size 2500.
                segments.add(n < segmentSize ? java.util.Arrays.copyOf(buffer, n) : buffer);
                size += n;
            }
            // A short segment means read returned -1, so the chunk closes early; the next call
            // then finds no bytes and returns null, which queues END.
            if (n < segmentSize) {
                break;
            }
        }
        if (segments.isEmpty()) {
            return null;
        }
        return new Chunk(session, nextId++, segments.toArray(new byte[0][]), size, pace, maxRetries);
    }
}
