package com.elrorio.collect;

/** Iterates an {@link IntRingBuffer} from the oldest item to the newest. */
class IntRingIterator extends RingCursor implements IntIterator {

    private final int[] items;

    IntRingIterator(int[] items, int position, boolean full) {
        super(items.length, position, full);
        this.items = items;
    }

    public int next() {
        return items[nextIndex()];
    }
}
