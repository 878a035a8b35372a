/*
 * Builds one TransferWorker and one ReconnectThread for each configured thread, and all workers
 * share this group's task list, which they drain through the synchronized nextTask. startAll
 * launches every worker first and then every watchdog. waitForCompletion polls until each worker
 * has set stopRequested and rethrows any recorded failure. A failure reported through
 * uncaughtException, or a call to abort, interrupts the watchdogs and every thread in the group
 * and stores the error.
 */
package com.elrorio.transfer.worker;

import com.elrorio.connection.ConnectionSettings;
import com.elrorio.connection.Flags;
import com.elrorio.connection.TransferContext;
import com.elrorio.filetransfer.FileTransferException;
import com.elrorio.inet.client.internal.flags.Options;

import java.io.File;
import java.util.Vector;

public class TransferThreadGroup extends ThreadGroup {

    Vector workers = new Vector(10);

    Vector watchdogs = new Vector(10);

    Throwable failure = null;

    Vector pendingTasks = null;

    private static final String interruptMessage = "".intern();

    public TransferThreadGroup(
            ThreadGroup parent,
            String name,
            ConnectionSettings session,
            File baseDir,
            Vector tasks,
            int direction, TransferContext eventSink)
            throws FileTransferException {
        super(parent, name);
        pendingTasks = tasks;
        for (int i = 0; i < eventSink.getThreadCount(); i++) {

            TransferWorker worker = new TransferWorker(this, i, direction, eventSink, new ConnectionSettings(session), baseDir);
            worker.transfer = worker.session.createTransfer();
            worker.transfer.setPassive(eventSink.isPassive());
            workers.add(worker);
            watchdogs.add(new ReconnectThread(worker));
        }

        if (Options.enabled) {
            StoppableThread.guardCount++;
        }
    }

    /**
     * Takes from the end of the list, so tasks are handed out in reverse order; a null or empty
     * list returns null, which ends a worker's loop.
     */
    public synchronized Object nextTask() {
        if (pendingTasks != null)
            if (pendingTasks.size() > 0) {
                return pendingTasks.remove(pendingTasks.size() - 1);
            }
        return null;
    }

    public void startAll() {
        for (int i = 0; i < workers.size(); i++) {
            ((Thread) workers.elementAt(i)).start();
        }

        for (int i = 0; i < watchdogs.size(); i++) {
            ((Thread) watchdogs.elementAt(i)).start();
        }
    }

    private void interruptAll() {
        for (int i = 0; i < watchdogs.size(); i++) {
            ((ReconnectThread) watchdogs.elementAt(i)).interrupt();
        }
    }

    /**
     * Synchronized so concurrent reports are handled one at a time; each report overwrites
     * failure, so the last one recorded is what waitForCompletion rethrows.
     */
    @Override
    public synchronized void uncaughtException(Thread t, Throwable e) {
        interruptAll();
        failure = e;
        interrupt();
    }

    /**
     * Checks every five seconds, and the starting value of 100 only forces the first pass; an
     * interrupted sleep is swallowed and the poll simply repeats.
     */
    public void waitForCompletion() throws Flags {
        // polls until every worker has stopped
        int running = 100;
        while (running > 0) {
            try {
                Thread.sleep(5000);
                running = 0;
                for (int i = 0; i < workers.size(); i++) {
                    if (!((TransferWorker) workers.elementAt(i)).stopRequested)
                        running++;
                }
            } catch (InterruptedException iex) {
            }
        }
        interruptAll();
        if (failure != null)
            throw new Flags(failure);
    }

    public synchronized void abort() {
        uncaughtException(null, new InterruptedException(interruptMessage));
    }
}
