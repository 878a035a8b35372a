package com.elrorio.files.entry;

/** A worker thread of a {@link WorkerThreadGroup}, which waits for it and rethrows its failure. */
public class WorkerThread extends Thread {

    public WorkerThread(WorkerThreadGroup group, Runnable task) {
        super(group, task);
        group.setWorker(this);
    }
}
