package com.elrorio.io.crypto;

import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream which counts the number of bytes written.
 */
public class CountingOutputStream extends OutputStream {

    /**
     * The output stream to pass data to.
     */
    private final OutputStream out;

    /**
     * The number of bytes written.
     */
    private long count;

    private static final String[] strings = {decode(""), decode(""), decode("")};


    /**
     * Wraps an output stream.
     *
     * @param out the output stream to pass data to
     */
    public CountingOutputStream(OutputStream out) {
        Assertions.notNull(out);
        this.out = out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        out.close();
    }

    /**
     * Returns the number of bytes written.
     *
     * @return the number of bytes written
     */
    public long getCount() {
        return count;
    }

    /**
     * Returns a String that represents the value of this CountingOutputStream.
     *
     * @return a String representation of this CountingOutputStream
     */
    @Override
    public String toString() {
        return strings[0] + out + strings[2] + count + strings[1] + super.toString();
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
                    key = 66;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
