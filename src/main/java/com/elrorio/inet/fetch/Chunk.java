package com.elrorio.inet.fetch;

import com.elrorio.inet.fetch.transfer.protocol.session.messages.Data;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Packet;

import java.util.BitSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A run of segments read from the sending side's input, acknowledged as a whole by the receiver.
 * Emits its segments paced by the session, resends those the receiver asks for and all of them
 * when no acknowledgement came in time.
 */
public class Chunk {

    private static final long MIN_RESEND_MILLIS = 20L;

    private final int session;
    private final int id;
    private final byte[][] segments;
    private final int size;
    private final AtomicLong pace;
    private final int maxRetries;
    private final BitSet resend = new BitSet();

    private int next;
    private long lastSent;
    private int retries;

    Chunk(int session, int id, byte[][] segments, int size, AtomicLong pace, int maxRetries) {
        this.session = session;
        this.id = id;
        this.segments = segments;
        this.size = size;
        this.pace = pace;
        this.maxRetries = maxRetries;
    }

    public int getId() {
        return id;
    }

    public int size() {
        return size;
    }

    /**
     * @return whether every segment went out at least once.
     */
    public synchronized boolean isLast() {
        return next >= segments.length;
    }

    /**
     * The receiver misses the segment at {@code offset}: send it again.
     */
    public synchronized void write(int offset, byte[] data) {
        if (offset >= 0 && offset < segments.length) {
            resend.set(offset);
        }
    }

    /**
     * @param interval nanoseconds between two packets of the session
     * @param roundTrip the last round trip in milliseconds
     * @return the next packet due, or null when none is due yet
     */
    public synchronized Packet createPacket(long interval, long roundTrip) {
        long now = System.nanoTime();
        if (now < pace.get()) {
            return null;
        }
        int index;
        if (next < segments.length) {
            index = next++;
        } else if (!resend.isEmpty()) {
            index = resend.nextSetBit(0);
            resend.clear(index);
        } else if (now - lastSent > TimeUnit.MILLISECONDS.toNanos(4 * roundTrip + MIN_RESEND_MILLIS)) {
            if (++retries > maxRetries) {
                throw new IllegalStateException();
            }
            resend.set(1, segments.length);
            index = 0;
        } else {
            return null;
        }
        lastSent = now;
        pace.set(now + interval);
        return new Data(session, id, index, segments.length, segments[index]);
    }
}
