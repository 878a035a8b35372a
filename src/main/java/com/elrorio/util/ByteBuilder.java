/*
 * Accumulates bytes in an array that grows as needed, and exposes the raw array and its used
 * length so callers can write into free space directly and then set the length. Besides appends it
 * tests prefix and suffix, and trims, truncates or removes ranges in place.
 */
package com.elrorio.util;

/** A growable byte buffer. */
public class ByteBuilder {

    private byte[] buffer;
    private int length;

    public ByteBuilder(int capacity) {
        // Capacity is at least 16, even for zero or negative requests.
        buffer = new byte[Math.max(capacity, 16)];
    }

    public int length() {
        return length;
    }

    public byte[] buffer() {
        // Returns the live array, not a copy; growth replaces it, so callers must fetch it again
        // after any append or ensureFreeCapacity.
        return buffer;
    }

    public int freeCapacity() {
        return buffer.length - length;
    }

    public void ensureFreeCapacity(int free) {
        if (freeCapacity() < free) {
            // Takes the larger of doubling and the exact need: with 16 bytes, 10 used and 20 more
            // wanted the new size is 32; wanting 40 gives 50.
            byte[] grown = new byte[Math.max(buffer.length * 2, length + free)];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
    }

    public void setLength(int length) {
        // Grows only when the new length exceeds the array; the bytes between the old and new
        // length are left as the array holds them.
        if (length > buffer.length) {
            ensureFreeCapacity(length - this.length);
        }
        this.length = length;
    }

    public ByteBuilder append(byte b) {
        ensureFreeCapacity(1);
        buffer[length++] = b;
        return this;
    }

    public ByteBuilder append(byte[] bytes) {
        ensureFreeCapacity(bytes.length);
        System.arraycopy(bytes, 0, buffer, length, bytes.length);
        length += bytes.length;
        return this;
    }

    public boolean startsWith(byte[] prefix) {
        return regionMatches(0, prefix);
    }

    public boolean endsWith(byte[] suffix) {
        // A suffix longer than the content gives a negative start, which regionMatches rejects.
        return regionMatches(length - suffix.length, suffix);
    }

    private boolean regionMatches(int from, byte[] part) {
        if (from < 0 || from + part.length > length) {
            return false;
        }
        for (int i = 0; i < part.length; i++) {
            if (buffer[from + i] != part[i]) {
                return false;
            }
        }
        return true;
    }

    /** Cuts the content down to {@code newLength} bytes. */
    public void truncate(int newLength) {
        // Only ever shortens: a larger newLength keeps the current length, and a negative one
        // empties the buffer.
        length = Math.min(length, Math.max(newLength, 0));
    }

    /** Removes white space and control bytes from both ends. */
    public void trim() {
        int start = 0;
        // The unsigned compare counts bytes 0 to 32 as blank and leaves bytes 128 to 255 alone, so
        // " ab\n" becomes "ab".
        while (start < length && (buffer[start] & 0xff) <= ' ') {
            start++;
        }
        // The end is trimmed before the start is removed, and the length > start bound makes an
        // all-blank buffer end up empty.
        while (length > start && (buffer[length - 1] & 0xff) <= ' ') {
            length--;
        }
        removeRange(0, start);
    }

    /** Removes {@code count} bytes starting at {@code from}. */
    public void removeRange(int from, int count) {
        // Shifts the tail left over the removed part; from + count must not exceed length.
        System.arraycopy(buffer, from + count, buffer, from, length - from - count);
        length -= count;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }
}
