package com.elrorio.collect;

import java.util.NoSuchElementException;

/** Walks the slots of a ring buffer from the oldest item to the newest. */
class RingCursor {

    private final int capacity;
    private final int start;
    private final int size;
    private int taken;

    RingCursor(int capacity, int position, boolean full) {
        this.capacity = capacity;
        this.start = full ? position : 0;
        this.size = full ? capacity : position;
    }

    public boolean hasNext() {
        return taken < size;
    }

    int nextIndex() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return (start + taken++) % capacity;
    }
}
