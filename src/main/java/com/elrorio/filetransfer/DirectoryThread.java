package com.elrorio.filetransfer;

import java.util.Vector;

/**
 * A worker of a multithreaded WebDAV directory transfer: it handles its share of the files over its own
 * connection, a copy of the transfer that tells the transfer's listeners.
 */
abstract class DirectoryThread extends Thread {

    protected final WebDavFileTransfer connection;
    protected final Vector files;
    private volatile boolean running = true;
    private volatile boolean aborted;
    private volatile String failure;

    DirectoryThread(WebDavFileTransfer transfer, Vector files) {
        this.connection = (WebDavFileTransfer) transfer.copy();
        WebDavFileTransfer.setListeners(connection, WebDavFileTransfer.listenersOf(transfer));
        this.files = files;
        setDaemon(true);
    }

    /** Transfers one file of the share. */
    protected abstract void transfer(String path) throws Exception;

    @Override
    public void run() {
        try {
            connection.connect();
            for (Object path : files) {
                if (aborted) {
                    break;
                }
                transfer(path.toString());
            }
        } catch (Exception e) {
            if (!aborted) {
                failure = String.valueOf(e.getMessage());
            }
        } finally {
            try {
                connection.disconnect();
            } catch (FileTransferException ignored) {
            }
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFailed() {
        return failure != null;
    }

    public String getFailure() {
        return failure;
    }

    /** Stops this worker: the file under way is interrupted and no more are started. */
    public void abort() {
        aborted = true;
        connection.interrupt();
    }

    public void cancel() {
        abort();
    }
}
