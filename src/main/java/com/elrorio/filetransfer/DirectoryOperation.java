/*
 * Base class for directory walks over the accelerated protocol. applyTo stores the transfer,
 * applies the action to it and then runs the subclass's walk. The walk sends each file through
 * transfer, which enforces the file limit, skips names aborted beforehand and runs each job up to
 * three times. abortName and abortAll may be called from other threads: they mark a name, or the
 * whole walk, and interrupt the transfer if that file is under way.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.TimePeriod;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the accelerated protocol's directory upload and download share: the walk's limits, the
 * attempts per file and the aborts.
 */
abstract class DirectoryOperation {

    private static final int ATTEMPTS = 3;

    final TransferAction action;
    final boolean delete;
    final boolean preserveTimestamp;
    final int depth;
    private final TimePeriod attemptPeriod;
    private final Integer fileLimit;
    private final Set<String> aborted = ConcurrentHashMap.newKeySet();
    private volatile boolean abortedAll;
    private volatile String current;
    private volatile AftpFileTransfer transfer;
    /**
     * Counts the files started, not the attempts, against fileLimit.
     */
    private int files;

    DirectoryOperation(TransferAction action, boolean delete, boolean preserveTimestamp, int depth,
                       TimePeriod attemptPeriod, Integer fileLimit) {
        this.action = action;
        this.delete = delete;
        this.preserveTimestamp = preserveTimestamp;
        this.depth = depth;
        this.attemptPeriod = attemptPeriod;
        this.fileLimit = fileLimit;
    }

    public void applyTo(AftpFileTransfer transfer) throws FileTransferException {
        this.transfer = transfer;
        action.applyTo(transfer);
        walk(transfer);
    }

    abstract void walk(AftpFileTransfer transfer) throws FileTransferException;

    /** The transfer of one file, tried again after the attempt period. */
    interface FileJob {
        void run() throws FileTransferException;
    }

    /**
     * @return false once the walk is to stop.
     */
    boolean transfer(String name, FileJob job) throws FileTransferException {
        // For example, with fileLimit 2, the first two calls raise files to 2, and the third call
        // returns false.
        if (abortedAll || (fileLimit != null && files >= fileLimit)) {
            return false;
        }
        // A name aborted before its turn is skipped without being counted. Its mark is removed,
        // and the walk goes on.
        if (aborted.remove(name)) {
            return true;
        }
        files++;
        current = name;
        try {
            for (int attempt = 1; ; attempt++) {
                try {
                    job.run();
                    return true;
                } catch (FileTransferException e) {
                    // An abort that lands during the file turns the failure into a skip: the
                    // transfer is reset and the walk continues.
                    if (aborted.remove(name)) {
                        transfer.reset();
                        return true;
                    }
                    // After the third failed attempt, or once everything is aborted, the last
                    // error reaches the caller.
                    if (attempt >= ATTEMPTS || abortedAll) {
                        throw e;
                    }
                    Thread.sleep(attemptPeriod.toMillis());
                }
            }
        } catch (InterruptedException e) {
            throw new FileTransferException(e);
        } finally {
            // current is cleared on every exit, so a later abortName for this name cannot
            // interrupt a different file.
            current = null;
        }
    }

    void abortName(String name) {
        aborted.add(name);
        if (name.equals(current) && transfer != null) {
            transfer.interrupt();
        }
    }

    public void abortAll() {
        abortedAll = true;
        if (transfer != null && current != null) {
            transfer.interrupt();
        }
    }

    static String join(String folder, String name) {
        return folder.isEmpty() ? name : folder + '/' + name;
    }
}
