/*
 * Moves a component through IDLE, READY and CLOSED states while subclasses hook onOpen, onReset
 * and onClose. open stores a value and runs onOpen, reset drops READY back to IDLE, and close
 * resets a ready component before marking it CLOSED. The state-changing methods synchronize on the
 * instance, and the static debug flag alters the reset and close paths.
 */
package com.elrorio.util.lifecycle;

import com.elrorio.inet.client.core.settings.Options;

public abstract class Lifecycle<T> implements LifecycleComponent<T> {

    /**
     * Starts as IDLE; changed only inside the synchronized methods and read by isReady and the
     * check methods.
     */
    protected LifecycleState state;
    protected T value;
    public static boolean debug;
    private static final String[] strings;

    static {
        // decode the masked string constants
        strings = new String[3];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5 == 0 ? 60 : i % 5 == 1 ? 112 : i % 5 == 2 ? 21 : i % 5 == 3 ? 105 : 5);
        }
        strings[0] = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        for (int i = 0; i < chars1.length; i++) {
            chars1[i] ^= (i % 5 == 0 ? 60 : i % 5 == 1 ? 112 : i % 5 == 2 ? 21 : i % 5 == 3 ? 105 : 5);
        }
        strings[1] = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            chars2[i] ^= (i % 5 == 0 ? 60 : i % 5 == 1 ? 112 : i % 5 == 2 ? 21 : i % 5 == 3 ? 105 : 5);
        }
        strings[2] = new String(chars2).intern();
    }

    protected Lifecycle() {
        state = LifecycleState.IDLE;
    }

    public synchronized boolean isReady() {
        return state == LifecycleState.READY;
    }

    /**
     * Rejects a component that is already READY or CLOSED; the value is assigned before onOpen so
     * the hook can use it, and state becomes READY only if onOpen returns normally, so a failure
     * keeps the earlier state with the value already set.
     */
    public synchronized void open(T value)
            throws LifecycleException {
        boolean debugFlag = debug;
        checkNotOpen();
        checkNotClosed();
        this.value = value;
        try {
            onOpen();
            state = LifecycleState.READY;
        } catch (Throwable e) {
            // Any Throwable, including Errors, reaches callers as a LifecycleException built by
            // wrap.
            throw LifecycleException.wrap(e);
        }
        if (debugFlag) {
            Options.flag = !Options.flag;
        }
    }

    /**
     * With debug off this does nothing unless READY; otherwise the state returns to IDLE before
     * onReset runs, so the hook already sees isReady() as false.
     */
    public synchronized void reset() {
        Lifecycle<T> lifecycle = this;
        if (!debug) {
            if (!lifecycle.isReady()) {
                return;
            }
            state = LifecycleState.IDLE;
            lifecycle = this;
        }
        lifecycle.onReset();
    }

    public synchronized void close() {
        boolean debugFlag = debug;
        LifecycleState current = this.state;
        LifecycleState expected = LifecycleState.CLOSED;
        Lifecycle<T> lifecycle;
        if (!debugFlag) {
            if (current == expected) {
                return;
            }
            lifecycle = this;
            if (debugFlag) {
                lifecycle.onClose();
                return;
            }
            current = lifecycle.state;
            expected = LifecycleState.READY;
        }
        // Closing a READY component first calls reset, reentering the same monitor, so onReset
        // runs before onClose; an IDLE component goes straight to CLOSED, and a second close
        // returns early with debug off.
        if (current == expected) {
            reset();
        }
        this.state = LifecycleState.CLOSED;
        lifecycle = this;
        lifecycle.onClose();
    }

    @Override
    public String toString() {
        boolean debugFlag = debug;
        String string = strings[1] + state + '}';
        if (Options.flag) {
            debug = !debugFlag;
        }
        return string;
    }

    protected void onOpen()
            throws Exception {
    }

    protected void onReset() {
    }

    protected void onClose() {
    }

    protected void checkNotOpen()
            throws LifecycleException {
        if (isReady()) {
            throw new LifecycleException(strings[0]);
        } else {
            return;
        }
    }

    protected void checkNotClosed()
            throws LifecycleException {
        if (state == LifecycleState.CLOSED) {
            throw new LifecycleException(strings[2]);
        } else {
            return;
        }
    }
}
