package com.elrorio.io.crypto;

import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Implementation of an output stream in which the data is
 * written into a byte array. The buffer automatically grows as data
 * is written to it. {@link #toByteArray()} copies the data into
 * a new array of size {@link #count}.
 * <p>
 * Closing a {@code ResizableByteArrayOutputStream} has no effect.
 * <p>
 * The methods in this class can be called after the stream has been closed
 * without generating an {@code IOException}.
 */
public class ResizableByteArrayOutputStream extends OutputStream {

    /**
     * Default buffer size of 128.
     */
    public static final int DEFAULT_CAPACITY = 128;


    /**
     * The data held in this buffer.
     */
    private byte[] buffer;

    /**
     * Number of valid bytes in {@link #buffer}.
     */
    private int count;

    private static final String[] strings = {decode(""), decode(""), decode("")};


    /**
     * Constructs a new {@code ResizableByteArrayOutputStream}
     * using the specified buffer.
     *
     * @param buffer the buffer.
     * @param count  the initial count, between 0 and {@code buffer.length}.
     */
    public ResizableByteArrayOutputStream(byte[] buffer, int count) {
        Preconditions.notNull(buffer);
        this.buffer = buffer;
        Preconditions.checkRange(count, 0L, buffer.length, strings[2]);
        this.count = count;

    }

    /**
     * Equivalent to {@link #ResizableByteArrayOutputStream(byte[], int)}
     * <pre>
     *      this(buffer, 0);
     * </pre>
     */
    public ResizableByteArrayOutputStream(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * Equivalent to {@link #ResizableByteArrayOutputStream(byte[])}
     * <pre>
     *      this(new byte[capacity]);
     * </pre>
     */
    public ResizableByteArrayOutputStream(int capacity) {
        this(new byte[capacity]);
    }

    /**
     * Creates a new ResizableByteArrayOutputStream,
     * with a default buffer capacity of {@value #DEFAULT_CAPACITY}.
     */
    public ResizableByteArrayOutputStream() {
        this(DEFAULT_CAPACITY);
    }


    /**
     * Sets this output stream's underlying buffer
     * contents with those specified and associated
     * count.
     *
     * @param buffer the buffer.
     * @param count  the count.
     */
    public void setContents(byte[] buffer, int count) {
        this.buffer = buffer;
        this.count = count;
    }


    // OutputStream Contract ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) {
        int newCount = count + 1;
        ensureCapacity(newCount);
        buffer[count] = (byte) b;
        count = newCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] src, int srcPos, int length) {
        int newCount = count + length;
        ensureCapacity(newCount);
        System.arraycopy(src, srcPos, buffer, count, length);
        count = newCount;
    }


    /**
     * Closing a {@code ResizableByteArrayOutputStream} has no effect.
     * The methods in this class can be called after the stream
     * has been closed without generating an {@code IOException}.
     */
    @Override
    public void close() {
    }


   // Accessors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Provides access to this ResizableByteArrayOutputStream's underlying buffer.
     *
     * @return buffer.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Returns the number of valid bytes in
     * this ResizableByteArrayOutputStream.
     *
     * @return the count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Re-adjusts this ResizableByteArrayOutputStream to
     * the specified {@code count}, growing the buffer if needed.
     *
     * @param count new length for this
     *              {@code ResizableByteArrayOutputStream}; must not be negative.
     */
    public void setCount(int count) {
        Preconditions.checkMin(count, 0L, strings[2]);
        ensureCapacity(count);
        this.count = count;
    }

    /**
     * Removes the specified number of bytes from the beginning of the buffer,
     * shifting the remaining bytes to the front.
     *
     * @param len number of elements to remove from the beginning
     *            of the buffer.
     */
    public void removeLeading(int len) {
        boolean flag = ReadWriteQueue.enabled;
        int remaining = len;
        if (!flag) {
            if (remaining == 0) return;
            remaining = count - len;
        }
        int i = remaining;
        if (!flag) {
            if (i == 0) {
                reset();
                if (!flag) return;
            }
            ArrayUtils.copyArray(buffer, len, buffer, 0, i);
        }
        count = remaining;
    }


    /**
     * Resets this {@code ResizableByteArrayOutputStream} to empty
     * by setting {@link #count} to 0.
     */
    public void reset() {
        count = 0;
    }

    /**
     * Writes the buffer contents of this stream
     * to the supplied {@code out}.
     *
     * @param out the output stream to which this stream's contents are written.
     * @throws IOException if an I/O error occurs on the specified stream.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(buffer, 0, count);
    }

    /**
     * Creates a newly allocated byte array containing this stream's data.
     *
     * @return an array whose size matches this ResizableByteArrayOutputStream's
     * {@link #count value}.
     */
    public byte[] toByteArray() {
        return ArrayUtils.copyRange(buffer, 0, count);
    }


    /**
     * Indicates whether this stream holds no bytes.
     *
     * @return {@code true} if {@link #count} is zero, {@code false} otherwise.
     */
    public boolean isEmpty() {
        int count = this.count;
        if (!ReadWriteQueue.enabled) {
            count = count == 0 ? 1 : 0;
        }
        return (count & 1) != 0;
    }

    /**
     * Converts the valid bytes of this stream into a string using the
     * specified encoding.
     *
     * @param encoding the name of a charset
     * @return the decoded string
     * @throws UnsupportedEncodingException if {@code encoding} is invalid.
     */
    public String decodeString(String encoding) throws UnsupportedEncodingException {
        return new String(buffer, 0, count, encoding);
    }

    /**
     * Returns a description of this stream's buffer length and count.
     *
     * @return a textual representation of this stream.
     */
    @Override
    public String toString() {
    	return strings[1] + buffer.length + strings[0] + count + '}';
    }


    /**
     * Grows the internal buffer to at least {@code minCapacity}, if necessary,
     * at least doubling its length.
     *
     * @param minCapacity minimum length of {@link #buffer the internal backing}.
     */
    private void ensureCapacity(int minCapacity) {
        int min = minCapacity;
        int len = buffer.length;
        if (!ReadWriteQueue.enabled) {
            if (min <= len) return;
            min = buffer.length * 2;
            len = minCapacity;
        }
        int newCapacity = Math.max(min, len);
        buffer = ArrayUtils.copyArray(buffer, 0, new byte[newCapacity], 0, count);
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
                    key = 1;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
