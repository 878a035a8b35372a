package com.elrorio.util.task;

/** A cancellable unit of work. */
public interface Task extends Runnable {

    String getName();

    void cancel();

    boolean isCancelled();
}
