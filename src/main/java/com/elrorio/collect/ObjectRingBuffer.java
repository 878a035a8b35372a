/*
 * Holds the latest object references in a fixed-size array used as a ring, so each add past
 * capacity replaces the oldest entry. position marks the next slot to write and full marks that a
 * wrap has happened. Iteration goes through ObjectRingIterator, which is given both values.
 */
package com.elrorio.collect;

import com.elrorio.util.ArrayUtils;
import java.util.Iterator;

public class ObjectRingBuffer<T> implements Iterable<T> {

    private final T[] items;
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
                    case 0: yield 9;
                    case 1: yield 11;
                    case 2: yield 108;
                    case 3: yield 27;
                    default: yield 113;
                };
                data[i] = entry;
            }
            labels[n] = new String(data).intern();
        }
    }

    public ObjectRingBuffer(int capacity) {
        // The cast works because T erases to Object inside this class, so the array is only ever
        // used as Object slots here.
        items = (T[]) new Object[capacity];
    }

    public void add(T object) {
        // After writing, advance resets position to 0 once it equals the capacity. For example,
        // with capacity 2, the adds a, b, c leave c and b in the array, position 1 and size 2.
        items[position++] = object;
        advance();
    }

    public Iterator<T> iterator() {
        // Gives ObjectRingIterator the array, the next write slot and whether the ring has
        // wrapped.
        return new ObjectRingIterator<>(items, position, full);
    }

    public int capacity() {
        return items.length;
    }

    public int size() {
        // A wrapped ring is always at capacity, because no method removes single elements.
        return full ? items.length : position;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void clear() {
        // Object references already written remain in the array after clear until new adds
        // overwrite them.
        position = 0;
        full = false;
    }

    @Override
    public String toString() {
        // Lists every slot of the array, then position and full.
        return new StringBuilder()
          .append(labels[1])
          .append(ArrayUtils.arrayToString(items))
          .append(labels[0])
          .append(position)
          .append(labels[2])
          .append(full)
          .append('}')
          .toString();
    }

    private void advance() {
        if (position < items.length) {
            return;
        }

        position = 0;
        full = true;
    }

}
