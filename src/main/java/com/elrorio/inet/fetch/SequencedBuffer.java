/*
 * Holds segments keyed by their own index and releases them strictly in index order, starting from
 * a cursor that begins at 0. Producers store segments with add. drainTo moves the run of complete
 * segments that starts at the cursor into a queue, and moves the cursor forward by one for each
 * segment it releases. isInWindow and hasPassed test an index against the cursor. Every method
 * takes the same ReentrantLock, so drainTo can call getSegment while it already holds that lock.
 */
package com.elrorio.inet.fetch;

import com.elrorio.util.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A sliding buffer that releases segments in strict sequence order.
 */
public class SequencedBuffer {

	private final int window;
	private final Map<Integer, Segment> entries;
	private final Lock lock;
	
	/**
	 * Index of the next segment to release; only drainTo advances it, by exactly one per released
	 * segment.
	 */
	private int nextIndex;

	private static final String WINDOW_CHECK_MESSAGE;

	static {
		WINDOW_CHECK_MESSAGE = decode("");
	}

	// Strings are stored XOR-obfuscated with a five-byte repeating key.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 51;
				break;
			case 1:
				key = 54;
				break;
			case 2:
				key = 40;
				break;
			case 3:
				key = 61;
				break;
			default:
				key = 30;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public SequencedBuffer(int window) {
		// The window size is checked against a minimum of 0 before any field is set.
		Preconditions.checkMinimum(window, 0L, WINDOW_CHECK_MESSAGE);
		this.window = window;
		this.entries = new HashMap<Integer, Segment>();
		this.lock = new ReentrantLock();
	}

    public boolean isEmpty() {
    	lock.lock();
    	try {
	    	return entries.isEmpty();
    	}
    	finally{
    		lock.unlock();
    	}
    }

    public Segment getSegment(int id) {
    	lock.lock();
    	try {
    		return entries.get(id);
    	}
    	finally{
    		lock.unlock();
    	}
	}

    public void add(Segment segment) {
    	lock.lock();
    	try {
    		// A segment whose index is already present replaces the stored one, and one whose
    		// index is below the cursor stays stored but is never released by drainTo.
    		entries.put(segment.getIndex(), segment);
    	}
    	finally{
    		lock.unlock();
    	}
    }

    public boolean hasPassed(int index) {
    	lock.lock();
    	try {
    		return nextIndex > index;
    	}
    	finally{
    		lock.unlock();
    	}
    }

    public boolean isInWindow(int index) {
    	lock.lock();
    	try {
    		if (index < nextIndex) {
    			return false;
    		}
    		// With nextIndex 10 and window 4, indexes 10 to 13 are inside and 14 is not.
    		return index < nextIndex + window;
    	}
    	finally{
    		lock.unlock();
    	}
    }

    public void drainTo(BlockingQueue<Segment> queue) {
    	lock.lock();
    	try {
		    while (true) {
		        // getSegment takes the lock again; ReentrantLock allows this because the same
		        // thread already holds it.
		        Segment segment = getSegment(nextIndex);
		        // Draining stops at the first gap, at an incomplete segment, or when the queue has
		        // no room, leaving the cursor on that index for the next call.
		        if (segment == null || !segment.isComplete() || queue.remainingCapacity() <= 0) {
		            return;
		        }
		        entries.remove(nextIndex);
		        nextIndex++;
		        queue.offer(segment);
		    }
    	}
    	finally{
    		lock.unlock();
    	}
    }
}
