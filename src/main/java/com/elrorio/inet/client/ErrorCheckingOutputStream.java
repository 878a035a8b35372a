package com.elrorio.inet.client;

import com.elrorio.inet.fetch.ProgressListener;
import com.elrorio.inet.fetch.Session;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * An output stream that performs an asynchronous upload to the remote resource and writes its
 * contents so they become available for upload consumption. A failure of the background
 * transfer is rethrown by the following stream operations.
 */
class ErrorCheckingOutputStream extends OutputStream implements Runnable, ProgressListener {

    final TransferSession owner;
    private final OutputStream sink;

    private volatile boolean finished;
    private volatile Throwable failure;

    ErrorCheckingOutputStream(TransferSession owner, OutputStream sink) {
        this.owner = owner;
        this.sink = sink;
    }

    public void run() {
        finished = false;
        try {
            TransferSession.getActiveTransfer(owner).execute(this);
        } catch (Throwable e) {
            logError(e);
            failure = e;
        } finally {
            finished = true;
        }
    }

    public void onTransfer(Session session, long bytesSoFar) {
    }

    /**
     * Writes a byte to the underlying remote resource contents.
     *
     * @param value the next byte of data.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void write(int value) throws IOException {
        checkFailure();
        sink.write(value);
    }

    /**
     * Writes bytes to the underlying remote resource contents.
     *
     * @param bytes the bytes to write.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void write(byte[] bytes) throws IOException {
        checkFailure();
        sink.write(bytes);
    }

    /**
     * Writes bytes to the underlying remote resource contents.
     *
     * @param bytes input buffer of bytes.
     * @param off   offset in the buffer from which to start writing.
     * @param len   length of bytes to write.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        checkFailure();
        sink.write(bytes, off, len);
    }

    /**
     * Flushes this output stream and forces any buffered output bytes to be written out to the
     * underlying remote resource contents.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
        checkFailure();
        sink.flush();
    }

    /**
     * Closes this output stream for writing, waits for the upload to complete and frees any
     * resources allocated during the operation.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        flushQuietly();
        IoUtils.closeQuietly(sink);
        awaitCompletion();
        TransferSession.releaseFrom(owner);
        checkFailure();
    }

    private void flushQuietly() {
        try {
            sink.flush();
        } catch (IOException e) {
            logError(e);
        }
    }

    private void checkFailure() throws IOException {
        Throwable failure = this.failure;
        if (TransferSession.debugFlag || failure != null) {
            throw IoUtils.toIOException(this.failure);
        }
    }

    private void awaitCompletion() {
        boolean debugFlag = TransferSession.debugFlag;
        while (!finished) {
            TransferSession.getIdleTimeout().await();
            if (debugFlag) {
                break;
            }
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
                    key = 25;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        logMessage = new String(chars).intern();
    }

}
