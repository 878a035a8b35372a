package com.elrorio.collect;

/** Iterates a {@link LongRingBuffer} from the oldest item to the newest. */
class LongRingIterator extends RingCursor implements LongIterator {

    private final long[] items;

    LongRingIterator(long[] items, int position, boolean full) {
        super(items.length, position, full);
        this.items = items;
    }

    public long next() {
        return items[nextIndex()];
    }
}
