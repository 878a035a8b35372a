/*
 * Serves bytes from a window of a caller-supplied array as an InputStream, tracking the next read
 * position in offset and the bytes left in remaining. Every read path ends in read(byte[], int,
 * int), which advances both counters together, and setBuffer can point the same stream at a new
 * window at any time.
 */
package com.elrorio.io.crypto;

import com.elrorio.util.Preconditions;

import java.io.InputStream;

public class ByteArrayStream extends InputStream {

    /**
     * One-byte scratch array that lets read() reuse the bulk read path instead of duplicating its
     * bookkeeping.
     */
    private final byte[] singleByte = new byte[1];
    /**
     * The caller's array itself is kept, not a copy, so later changes to it by the caller show up
     * in what is read.
     */
    private byte[] buffer;
    private int offset;
    private int remaining;

    private static final String[] TEXTS;

    static {
        // Filled once when the class loads, then used only by toString.
        TEXTS = new String[]{decode(""), decode(""), decode("")};
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 48;
                    break;
            }

            // XOR with the same key restores the original character, so the same routine both
            // encodes and decodes.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    public ByteArrayStream(byte[] buffer, int offset, int length) {
        setBuffer(buffer, offset, length);
    }

    public ByteArrayStream(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    public void setBuffer(byte[] buffer, int offset, int length) {
        Preconditions.notNull(buffer);
        this.buffer = buffer;
        this.offset = offset;
        remaining = length;
    }

    public int read() {
        int status = read(singleByte);

        if (status == -1) {
            return -1;
        }

        // The mask turns a signed byte such as -1 into 255, keeping the result in 0 to 255 so it
        // cannot be mistaken for end of stream.
        return singleByte[0] & 0xff;
    }

    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) {
        // End of stream is reported only when nothing remains; a request for zero bytes with data
        // left returns 0.
        if (remaining == 0) {
            return -1;
        }

        // Copies at most what is left, for example remaining 10 and len 4 copies 4 bytes, moves
        // offset on by 4 and leaves remaining at 6.
        int length = Math.min(len, remaining);
        System.arraycopy(buffer, offset, b, off, length);
        offset += length;
        remaining -= length;
        return length;
    }

    public int available() {
        return remaining;
    }

    /**
     * Does nothing, so the stream can still be read after close.
     */
    public void close() {

    }

    public String toString() {
        return TEXTS[1]
                + buffer.length
                + TEXTS[0]
                + offset
                + TEXTS[2]
                + remaining
                + '}';
    }
}
