package com.elrorio.inet.client;

import com.elrorio.inet.fetch.ProgressListener;
import com.elrorio.inet.fetch.Session;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

/**
 * An input stream that performs an asynchronous download of the remote resource and reads its
 * contents so they become available for local consumption. A failure of the background
 * transfer is rethrown by the following stream operations.
 */
class ErrorCheckingInputStream extends InputStream implements Runnable, ProgressListener {

    final TransferSession owner;
    private final InputStream source;

    private volatile Throwable failure;

    ErrorCheckingInputStream(TransferSession owner, InputStream source) {
        this.owner = owner;
        this.source = source;
    }

    public void run() {
        try {
            TransferSession.getActiveTransfer(owner).execute(this);
        } catch (Throwable e) {
            logError(e);
            failure = e;
        }
    }

    public void onTransfer(Session session, long bytesSoFar) {
    }

    /**
     * Reads a byte from the underlying remote resource contents.
     *
     * @return the next byte of data, or <code>-1</code>.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int read() throws IOException {
        checkFailure();
        return source.read();
    }

    /**
     * Reads some bytes from the underlying remote resource contents.
     *
     * @param bytes the buffer into which the data is read
     * @return the total number of bytes read into the buffer, or -1
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int read(byte[] bytes) throws IOException {
        checkFailure();
        return source.read(bytes);
    }

    /**
     * Reads up to <code>max</code> bytes from the underlying remote resource contents.
     *
     * @param bytes the buffer into which the data is read
     * @param off   the start offset in array buffer at which the data is written
     * @param max   the maximum number of bytes to read
     * @return the total number of bytes read into the buffer, or -1
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int read(byte[] bytes, int off, int max) throws IOException {
        checkFailure();
        return source.read(bytes, off, max);
    }

    /**
     * Skips a number of available bytes from the underlying remote resource contents.
     *
     * @param count number of bytes to skip
     * @return the total number of bytes skipped.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public long skip(long count) throws IOException {
        checkFailure();
        return source.skip(count);
    }

    /**
     * Returns an estimate of the number of bytes that can be read without blocking by the current
     * thread. The actual number may be greater.
     *
     * @return number of bytes.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int available() throws IOException {
        checkFailure();
        return source.available();
    }

    /**
     * Closes this input stream for reading the remote resource for downloading.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        IoUtils.closeQuietly(source);
        TransferSession.releaseFrom(owner);
    }

    /**
     * Marks the current position in the contents of the remote resource contents.
     *
     * This will be interpreted by the wrapped input stream.
     *
     * @param readLimit the maximum limit of bytes that can be read before
     *                  the mark position becomes invalid.
     */
    @Override
    public void mark(int readLimit) {
        source.mark(readLimit);
    }

    /**
     * Repositions the input stream to the immediately prior marked position in the contents of
     * the remote resource.
     *
     * This will be interpreted by the wrapped input stream.
     *
     * @throws IOException if the wrapped stream cannot be reset.
     */
    @Override
    public void reset() throws IOException {
        checkFailure();
        source.reset();
    }

    /**
     * Tells whether this input stream supports the mark() and reset() methods. This method
     * returns whatever the wrapped input stream says.
     *
     * @return <code>true</code> if this stream type supports the mark() and reset() methods;
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    private void checkFailure() throws IOException {
        Throwable failure = this.failure;
        if (TransferSession.debugFlag || failure != null) {
            throw IoUtils.toIOException(this.failure);
        }
    }

    private void logError(Throwable e) {
        if (TransferSession.getLogger(owner).isLoggable(Level.WARNING)) {
            TransferSession.getLogger(owner).log(Level.WARNING, logMessage, e);
        }
    }

    private static final String logMessage;

    static {
        // the message is stored XOR-masked with a five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        logMessage = new String(chars).intern();
    }

}
