package com.elrorio.util.task;

/** Hears when a task starts, fails and finishes. */
public interface TaskListener {

    void onTaskStarted(Task task);

    void onTaskFailed(Task task, Throwable error);

    void onTaskFinished(Task task);
}
