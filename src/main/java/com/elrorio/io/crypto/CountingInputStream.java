/*
 * Passes every call through to a wrapped stream while adding up, in count, how many bytes reads
 * and skips actually delivered. Reads that hit end of stream add nothing, and mark, reset and
 * close go straight to the wrapped stream, so count keeps growing across a reset and includes any
 * bytes read again.
 */
package com.elrorio.io.crypto;

import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

    private final InputStream source;
    private long count;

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
                    key = 116;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 62;
                    break;
            }

            // The key repeats every five characters, chosen by position modulo 5, and XOR reverses
            // itself.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    public CountingInputStream(InputStream source) {
        Assertions.notNull(source);
        this.source = source;
    }

    public int read() throws IOException {
        int byt = source.read();

        if (byt != -1) {
            count++;
        }

        return byt;
    }

    /**
     * InputStream.read(byte[]) calls this method, so bulk reads through either overload are
     * counted exactly once here.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        int bytes = source.read(buf, off, len);

        // Only a -1 result is skipped; a read of 0 bytes adds 0.
        if (bytes != -1) {
            count += bytes;
        }

        return bytes;
    }

    public long skip(long n) throws IOException {
        // The local count shadows the field, so the next line adds what the wrapped stream reports
        // it skipped, which may be less than n.
        long count = source.skip(n);
        this.count += count;
        return count;
    }

    public int available() throws IOException {
        return source.available();
    }

    public void close() throws IOException {
        source.close();
    }

    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    public void reset() throws IOException {
        source.reset();
    }

    public boolean markSupported() {
        return source.markSupported();
    }

    public long getCount() {
        return count;
    }

    public String toString() {
        return TEXTS[2]
                + source
                + TEXTS[1]
                + count
                + TEXTS[0]
                + super.toString();
    }
}
