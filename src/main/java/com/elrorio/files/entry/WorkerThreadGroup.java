/*
 * Acts as the thread group of a worker thread. An exception escaping any of its threads is
 * recorded and the whole group is interrupted. rethrowFailure polls every second until the worker
 * has ended, then throws the recorded exception wrapped in Flags; setWorker must be called first.
 */
package com.elrorio.files.entry;

import com.elrorio.connection.Flags;

/**
 * Thread group that waits for a worker thread and reports
 * an exception that escaped from one of its threads.
 */
public class WorkerThreadGroup extends ThreadGroup {

    WorkerThread worker = null;
    Throwable failure = null;

    public WorkerThreadGroup() {
        super("");
    }

    public void setWorker(WorkerThread worker) {
        this.worker = worker;
    }

    public void rethrowFailure()
            throws Flags {
        int mode = PathUtils.mode;
        while (worker.isAlive()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                if (mode != 0) {
                    break;
                }
                continue;
            }
            if (mode != 0) {
                return;
            }
        }
        if (failure != null) {
            throw new Flags(failure);
        }
    }

    @Override
    public synchronized void uncaughtException(Thread t,
                                               Throwable e) {
        // A later failure overwrites an earlier one.
        failure = e;
        this.interrupt();
    }
}
