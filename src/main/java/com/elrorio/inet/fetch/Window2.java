/*
 * Holds the in-flight chunks keyed by id in a sorted concurrent map, so iteration runs in
 * ascending id order and tolerates changes from other threads. hasReady tells the sender whether
 * another chunk fits under the limit, and chunks leave only through remove by id.
 */
package com.elrorio.inet.fetch;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The chunks a sending session has in flight, at most {@code size} of them.
 */
public class Window2 implements Iterable<Chunk> {

    private final int size;
    private final Map<Integer, Chunk> chunks = new ConcurrentSkipListMap<Integer, Chunk>();

    public Window2(int size) {
        this.size = size;
    }

    public void add(Chunk chunk) {
        // A chunk whose id is already present replaces the earlier one without changing the count.
        chunks.put(chunk.getId(), chunk);
    }

    public Chunk get(int id) {
        return chunks.get(id);
    }

    public Chunk remove(int id) {
        return chunks.remove(id);
    }

    public boolean isEmpty() {
        return chunks.isEmpty();
    }

    public boolean hasPending() {
        return !chunks.isEmpty();
    }

    public boolean hasReady() {
        // With size 4 and four chunks held, this returns false until one is removed.
        return chunks.size() < size;
    }

    public Iterator<Chunk> iterator() {
        return chunks.values().iterator();
    }
}
