/*
 * Runs a subclass's execute inside a fixed sequence of hooks and listener callbacks, tracking
 * progress in a run StateFlag and a separate cancel StateFlag. Cancellation is cooperative: cancel
 * only sets the flag, which execute and awaitCompletion must read. Failures from any step are
 * logged at FINE, passed to onError and the listener, and not rethrown.
 */
package com.elrorio.util.task;

import com.elrorio.util.StateFlag;
import com.elrorio.inet.client.core.settings.Options;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractTask implements Task {

    protected final String name;
    protected final StateFlag runState;
    protected final StateFlag cancelState;
    protected final Logger logger;
    /**
     * Volatile so a listener set on one thread is seen by the thread executing run without
     * locking.
     */
    protected volatile TaskListener listener;
    public static boolean debug;
    private static final String[] strings;

    static {
        // decode the masked string constants
        strings = new String[2];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5 == 0 ? 73 : i % 5 == 1 ? 121 : i % 5 == 2 ? 114 : i % 5 == 3 ? 127 : 57);
        }
        strings[0] = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        for (int i = 0; i < chars1.length; i++) {
            chars1[i] ^= (i % 5 == 0 ? 73 : i % 5 == 1 ? 121 : i % 5 == 2 ? 114 : i % 5 == 3 ? 127 : 57);
        }
        strings[1] = new String(chars1).intern();
    }

    protected AbstractTask(String name) {
        boolean debugFlag = debug;
        this.name = name;
        runState = new StateFlag(false);
        cancelState = new StateFlag(false);
        logger = Logger.getLogger(strings[1]);
        if (debugFlag) {
            Options.flag = !Options.flag;
        }
    }

    protected AbstractTask() {
        this("");
    }

    public String getName() {
        return name;
    }

    public TaskListener getListener() {
        return listener;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return runState.isTrue();
    }

    public boolean waitForRun(long timeout) {
        return runState.waitTrue(timeout);
    }

    public void pause() {
        runState.waitTrue();
    }

    public boolean isDone() {
        return runState.isFalse();
    }

    public boolean waitUntilIdle(long timeout) {
        return runState.waitFalse(timeout);
    }

    public void resume() {
        runState.waitFalse();
    }

    /**
     * With debug off this polls until the task is done or cancelled, waking at least every 100 ms;
     * a task cancelled while running ends the loop at the next check and throws
     * TaskCancelledException, as does a finished task whose cancel flag is set. Before run has
     * started isDone is already true, so it returns at once.
     */
    public void awaitCompletion()
            throws TaskCancelledException {
        boolean debugFlag = debug;
        // Holding the runState monitor is required for runState.wait; without it wait throws
        // IllegalMonitorStateException.
        synchronized (runState) {
            boolean cancelled;
            while (true) {
                if (!isDone()) {
                    cancelled = isCancelled();
                    if (debugFlag) {
                        break;
                    }
                    if (!cancelled) {
                        try {
                            runState.wait(100L);
                            continue;
                        } catch (Exception e) {
                            if (!debugFlag) {
                                continue;
                            }
                        }
                    }
                }
                cancelled = isCancelled();
                break;
            }
            if (cancelled) {
                throw new TaskCancelledException();
            }
        }
        if (Options.flag) {
            debug = !debugFlag;
        }
    }

    public void cancel() {
        cancelState.set(true);
    }

    public boolean isCancelled() {
        return cancelState.isTrue();
    }

    public void clearCancel() {
        cancelState.set(false);
    }

    /**
     * Synchronized, so a second call on the same instance waits for the first to finish. The catch
     * returns without rethrowing, yet finally still runs onDone, clears runState and calls
     * notifyDone, so listeners get onTaskFinished after success or failure; clearing runState
     * first lets the listener already see isDone() as true.
     */
    public synchronized void run() {
        runState.set(true);
        try {
            onStart();
            notifyStart();
            execute();
        } catch (Throwable e) {
            logError(e);
            onError(e);
            notifyError(e);
            return;
        } finally {
            onDone();
            runState.set(false);
            notifyDone();
        }
    }

    protected abstract void execute()
            throws Exception;

    protected void onStart() {
    }

    protected void onError(Throwable e) {
    }

    protected void onDone() {
    }

    protected void notifyStart() {
        // The volatile field is read once into a local so the null check and the call use the same
        // listener even if setListener runs concurrently.
        TaskListener listener = this.listener;
        if (debug || listener != null) {
            listener.onTaskStarted(this);
        }
    }

    protected void notifyError(Throwable e) {
        TaskListener listener = this.listener;
        if (debug || listener != null) {
            listener.onTaskFailed(this, e);
        }
    }

    protected void notifyDone() {
        TaskListener listener = this.listener;
        if (debug || listener != null) {
            listener.onTaskFinished(this);
        }
    }

    protected void logError(Throwable e) {
        Logger logger = this.logger;
        Level level = Level.FINE;
        // With debug off the message is skipped when the logger would drop FINE records anyway.
        if (!debug) {
            if (!logger.isLoggable(level)) {
                return;
            }
        }
        logger.log(level, strings[0], e);
    }
}
