/*
 * Stores the most recent longs in a fixed array as a ring, writing at position and overwriting the
 * oldest value after a wrap. position and full together define which slots are valid: before the
 * first wrap only the first position slots are valid, afterwards all of them. The iterator and
 * size both rely on that pair.
 */
package com.elrorio.collect;

import com.elrorio.util.ArrayUtils;

public class LongRingBuffer {

    private final long[] items;
    private int position;
    private boolean full;

    private static final String[] labels;
    static {
        String[] encoded = {"", "", ""};
        labels = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            for (int i = 0, len = data.length; len > i; i++) {
                char entry = data[i];
                entry ^= (char) switch (i % 5) {
                    case 0: yield 41;
                    case 1: yield 105;
                    case 2: yield 40;
                    case 3: yield 77;
                    default: yield 10;
                };
                data[i] = entry;
            }
            labels[n] = new String(data).intern();
        }
    }

    public LongRingBuffer(int capacity) {
        items = new long[capacity];
    }

    public void add(long item) {
        // Stores at the current slot, then advance checks whether position has run off the end.
        // With capacity 2, the third add overwrites slot 0, the oldest value.
        items[position++] = item;
        advance();
    }

    public LongIterator iterator() {
        // Passes the array with the current position and full flag, from which LongRingIterator
        // works out the order of the elements.
        return new LongRingIterator(items, position, full);
    }

    public int capacity() {
        return items.length;
    }

    public int size() {
        // Counts every slot once wrapped, otherwise only the slots written so far.
        return full ? items.length : position;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void clear() {
        // Resetting the counters is enough to empty the buffer logically, since size and the
        // iterator read only position and full.
        position = 0;
        full = false;
    }

    @Override
    public String toString() {
        // Dumps every slot in hex, whether or not it is currently counted by size.
        return new StringBuilder()
          .append(labels[1])
          .append(ArrayUtils.toHexString(items))
          .append(labels[2])
          .append(position)
          .append(labels[0])
          .append(full)
          .append('}')
          .toString();
    }

    /**
     * Called after each write. When position reaches the array length it restarts at 0 and full
     * becomes true, and full stays true until clear.
     */
    private void advance() {
        if (position < items.length) {
            return;
        }

        position = 0;
        full = true;
    }

}
