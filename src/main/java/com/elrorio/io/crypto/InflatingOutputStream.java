package com.elrorio.io.crypto;

import com.elrorio.util.IoUtils;
import com.elrorio.util.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Output stream that inflates the compressed data written to it with an
 * {@link Inflater} and writes the decompressed bytes to an underlying stream.
 */
public class InflatingOutputStream extends OutputStream {

    /**
     * Default buffer size, also the largest input chunk passed to the inflater at once.
     */
    private static final int DEFAULT_BUFFER_SIZE = 512;


    /**
     * Size of buffers for single bytes
     */
    private static final int SINGLE_BYTE_LENGTH = 1;


    /**
     * Underlying stream receiving the decompressed data
     */
    private final OutputStream out;


    /**
     * Underlying inflater used to decompress supplied inputs
     */
    private final Inflater inflater;


    /**
     * Internal buffer into which the inflater writes decompressed data
     */
    private final byte[] inputBuffer;


    /**
     * Buffer used by {@link #write(int)} to pass a single byte on
     */
    private final byte[] singleByte;

    /**
     * Flag, indicating if this stream has been closed or not
     */
    private boolean closed;

    private static final String[] strings = {decode(""), decode("")};


    /**
     * Creates a new InflatingOutputStream for
     * the specified {@code out} stream, using the specified {@code inflater}
     * for decompression, with an internal buffer of the specified {@code size}.
     *
     * @param out      the stream receiving the decompressed data
     * @param inflater the decompressor (used to decompress the stream)
     * @param size     size of internal {@link #inputBuffer buffer}
     */
    public InflatingOutputStream(OutputStream out, Inflater inflater, int size) {
        Preconditions.notNull(out);
        this.out = out;
        Preconditions.notNull(inflater);
        this.inflater = inflater;
        inputBuffer = new byte[size];
        singleByte = new byte[1];
    }

    /**
     * Creates a new InflatingOutputStream for
     * the specified {@code out} stream, using the specified {@code inflater}.
     * <p>
     * Equivalent to
     *
     * <pre class="code">
     *      this(out, inflater, DEFAULT_BUFFER_SIZE);
     * </pre>
     *
     * @param out      the stream receiving the decompressed data
     * @param inflater The decompressor (used to decompress the stream)
     */
    public InflatingOutputStream(OutputStream out, Inflater inflater) {
        this(out, inflater, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a new InflatingOutputStream for
     * the specified {@code out} stream, and a new underlying inflater.
     * <p>
     * Equivalent to
     *
     * <pre class="code">
     *      this(out, new Inflater());
     * </pre>
     *
     * @param out the stream receiving the decompressed data
     */
    public InflatingOutputStream(OutputStream out) {
        this(out, new Inflater());
    }


    // OutputStream Contract ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Flushes this stream, ends the inflater and closes the underlying stream.
     * If flushing fails, the underlying stream is closed without ending the inflater.
     *
     * @throws IOException if any error occurs.
     */
    @Override
    public void close() throws IOException {
        if (!ReadWriteQueue.enabled) {
            if (closed) return;
            try {
                flush();
            } catch (Throwable e) {
                IoUtils.closeQuietly(out);
                closed = true;
                throw e;
            }
        }
        try {
            inflater.end();
        } finally {
            IoUtils.closeQuietly(out);
            closed = true;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
    	boolean flag = ReadWriteQueue.enabled;
        ensureOpen();
        OutputStream out = this;
        if (!flag) {
            try {
                while (!inflater.finished() && !inflater.needsInput()) {
                    int n = inflater.inflate(inputBuffer, 0, inputBuffer.length);
                    if (n < 1) {
                        break;
                    }
                    this.out.write(inputBuffer, 0, n);
                }
            } catch (DataFormatException e) {
                throw IoUtils.toIOException(e);
            }
            out = this.out;
        }
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException {
        singleByte[0] = (byte) b;
        write(singleByte, 0, SINGLE_BYTE_LENGTH);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public void write(byte[] buffer, int off, int len) throws IOException {
		ensureOpen();
		try {
			while (true) {
				if (inflater.needsInput()) {
					if (len < 1) {
						return;
					}
					int chunk = Math.min(len, DEFAULT_BUFFER_SIZE);
					inflater.setInput(buffer, off, chunk);
					off += chunk;
					len -= chunk;
				}
				int n;
				do {
					n = inflater.inflate(inputBuffer, 0, inputBuffer.length);
					if (n > 0) {
						out.write(inputBuffer, 0, n);
					}
				} while (n > 0);
				if (inflater.finished()) {
					return;
				}
				if (inflater.needsDictionary()) {
					throw new IOException(strings[0]);
				}
			}
		} catch (DataFormatException e) {
			throw IoUtils.toIOException(e);
		}
	}


    /**
     * Throws an {@code IOException} if this stream is closed.
     *
     * @throws IOException if this stream is closed.
     */
    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException(strings[1]);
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
                    key = 7;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
