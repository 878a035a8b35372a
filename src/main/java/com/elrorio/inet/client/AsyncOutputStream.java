package com.elrorio.inet.client;

import com.elrorio.inet.fetch.ProgressListener;
import com.elrorio.inet.fetch.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * An output stream that performs an asynchronous upload to the remote resource and writes its
 * contents so they become available for upload consumption.
 */
class AsyncOutputStream extends OutputStream implements Runnable, ProgressListener {

    final ProtocolClient owner;
    private final OutputStream sink;

    private volatile boolean finished;
    private volatile boolean flushed;

    AsyncOutputStream(ProtocolClient owner, OutputStream sink) {
        this.owner = owner;
        this.sink = sink;
    }

    public void run() {
        finished = false;
        try {
            ProtocolClient.getActiveTransfer(owner).execute(this);
        } catch (Throwable e) {
            logError(e);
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
        sink.write(bytes, off, len);
    }

    /**
     * On the first call, flushes and closes the underlying stream, waits for the upload to
     * complete and releases the transfer. Later calls do nothing.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
        if (!TransferSession.debugFlag) {
            if (flushed) {
                return;
            }
            sink.flush();
            sink.close();
            awaitCompletion();
            ProtocolClient.releaseUploadOf(owner);
            ProtocolClient.clearTransferOf(owner);
            System.gc();
        }
        flushed = true;
    }

    /**
     * Closes this output stream for writing and frees any resources allocated during the
     * operation.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        sink.close();
        owner.interrupt();
    }

    private void awaitCompletion() {
        boolean debugFlag = TransferSession.debugFlag;
        while (!finished) {
            ProtocolClient.getIdleTimeout().await();
            if (debugFlag) {
                break;
            }
        }
    }

    private void logError(Throwable e) {
        if (ProtocolClient.getLogger(owner).isLoggable(Level.WARNING)) {
            ProtocolClient.getLogger(owner).log(Level.WARNING, logMessage, e);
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
                    key = 16;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        logMessage = new String(chars).intern();
    }

}
