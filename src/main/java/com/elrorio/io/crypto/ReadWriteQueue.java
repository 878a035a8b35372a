package com.elrorio.io.crypto;

import com.elrorio.util.Timeout;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Blocking queue passing chunks of bytes from writers to a reader.
 */
public class ReadWriteQueue {

    /**
	 * Wait used when offering, polling and draining.
     */
    private static final Timeout timeout;


    /**
     * Internal blocking queue.
     */
    private final BlockingQueue<Chunk> queue;


    /**
     * Flag set on {@link #close()} indicating
     * this queue is closed.
     */
    private volatile boolean closed;


    /**
     * Reference to the most-recent chunk set by {@link #fetchNext()}.
     * Data from this {@link Chunk} is read into the supplied destination
     * buffer passed to {@link #read(byte[], int, int) read}.
     */
    private Chunk current;

	/**
	 * Flag read by the classes of this package to choose between alternate paths.
	 */
	public static boolean enabled;

	private static final String strings;

	static {
		strings = decode("");
		timeout = Timeout.of(10L);
	}

    /**
     * Waits while the given queue is open and not empty.
	 *
	 * @param queue the queue to await.
	 */
	static void awaitQueueEmpty(ReadWriteQueue queue) {
		queue.waitForDrain();
	}


	/**
     * Creates a new ReadWriteQueue with the specified internal {@link Chunk} capacity.
     *
     * @param capacity maximum chunks held in memory.
     * @throws IllegalArgumentException if {@code capacity <= 0}
     */
    public ReadWriteQueue(int capacity) {
        this.queue = new LinkedBlockingQueue<>(capacity);
    }


    /**
     * Creates a new ReadWriteQueue with an unbounded capacity.
     */
    public ReadWriteQueue() {
        this(Integer.MAX_VALUE);
    }


	// Dual Read/Write Operations /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Reads up to {@code len} bytes into the supplied {@code buffer}, starting at {@code off}.
	 * <p>
	 * Returns {@code -1} if the queue is closed and no unread data is left, otherwise returns
	 * the result of reading from the current chunk.
	 *
	 * @param buffer destination buffer.
	 * @param off    offset within {@code buffer}.
	 * @param len    maximum number of bytes to read.
	 * @return number of bytes read or {@code -1} at end of stream.
	 * @throws IOException if the internal chunk cannot be read.
	 */
	public int read(byte[] buffer, int off, int len) throws IOException {
		boolean flag = enabled;
		fetchNext();
		int n = hasUnreadData() ? 1 : 0;
		if (!flag) {
			if (n == 0 && closed) {
				return -1;
			}
			n = current.read(buffer, off, len);
		}
		return n;
	}

    /**
	 * Adds the bytes to the internal {@link #queue}, retrying
	 * until space becomes available or the queue is closed.
	 *
	 * @param buffer containing bytes to write.
	 * @param off    offset within {@code buffer}.
	 * @param len    number of bytes to write.
	 * @throws IOException if the queue was closed before the bytes could be added.
	 */
	public void write(byte[] buffer, int off, int len) throws IOException {
		boolean flag = enabled;
		boolean offered = false;
		if (!flag) {
			while (!closed && !offered) {
				try {
					offered = queue.offer(new Chunk(buffer, off, len, null), timeout.amount, timeout.unit);
				} catch (InterruptedException e) {
					// retry
				}
			}
			if (closed && !offered) {
				throw new IOException(strings);
			}
		} else if (!closed) {
			throw new IOException(strings);
		}
	}

	/**
	 * Closes the queue. Subsequent writes will fail.
	 */
	public void close() {
		closed = true;
    }


    /**
     * Helper method for getting the next Chunk from the queue.
     */
    private void fetchNext() {
        boolean flag = enabled;
        boolean ready;
        if (!flag) {
            if (closed && queue.isEmpty()) {
                return;
            }
            ready = hasUnreadData();
        } else {
            ready = closed;
        }
        while (!ready) {
            if (!flag && closed && queue.isEmpty()) {
                return;
            }
            try {
                current = queue.poll(timeout.amount, timeout.unit);
            } catch (InterruptedException e) {
                if (flag) {
                    return;
                }
            }
            ready = hasUnreadData();
        }
	}


    private boolean hasUnreadData() {
        boolean flag = enabled;
        if (!flag && current == null) {
            return false;
        }
        boolean consumed = current.isConsumed();
        if (flag) {
            return consumed;
        }
        return !consumed;
    }

    private void waitForDrain() {
        boolean flag = enabled;
        while (!closed && !queue.isEmpty()) {
            timeout.await();
            if (flag) {
                break;
            }
        }
	}

	/**
	 * Decodes a masked string constant.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 2;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 30;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
