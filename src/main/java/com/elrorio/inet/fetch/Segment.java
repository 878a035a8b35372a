/*
 * Collects the parts of one chunk by offset, in whatever order they arrive, and writes them out in
 * offset order. Every method that reads or changes the parts array or the counters is synchronized
 * on the instance, so one thread can put parts while another checks completeness or lists the
 * gaps.
 */
package com.elrorio.inet.fetch;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The receiving side of one chunk: its parts as they arrive, in any order.
 */
public class Segment {

    private final int index;
    private final byte[][] parts;
    private int received;
    private long size;

    public Segment(int index, int count) {
        this.index = index;
        // A count of 0 makes the segment complete at once; a negative count fails here with
        // NegativeArraySizeException.
        this.parts = new byte[count][];
    }

    public int getIndex() {
        return index;
    }

    public synchronized void put(int offset, byte[] data) {
        // Out-of-range and already-filled offsets are dropped, so received counts distinct parts
        // and reaches parts.length only when every slot is filled. With count 3, calling put(1)
        // twice leaves received at 1, and missing() then gives [0, 2].
        if (offset < 0 || offset >= parts.length || parts[offset] != null) {
            return;
        }
        parts[offset] = data;
        received++;
        size += data.length;
    }

    public synchronized boolean isComplete() {
        return received == parts.length;
    }

    public synchronized List<Integer> missing() {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) {
                result.add(i);
            }
        }
        return result;
    }

    public synchronized long size() {
        return size;
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        for (byte[] part : parts) {
            out.write(part);
        }
    }
}
