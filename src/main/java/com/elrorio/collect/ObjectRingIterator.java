package com.elrorio.collect;

import java.util.Iterator;

/** Iterates an {@link ObjectRingBuffer} from the oldest item to the newest. */
class ObjectRingIterator<T> extends RingCursor implements Iterator<T> {

    private final T[] items;

    ObjectRingIterator(T[] items, int position, boolean full) {
        super(items.length, position, full);
        this.items = items;
    }

    public T next() {
        return items[nextIndex()];
    }
}
