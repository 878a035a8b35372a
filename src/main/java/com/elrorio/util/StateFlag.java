package com.elrorio.util;

/** A boolean that threads can wait on; waiters are woken on every change. */
public class StateFlag {

    private boolean value;

    public StateFlag(boolean value) {
        this.value = value;
    }

    public synchronized void set(boolean value) {
        this.value = value;
        notifyAll();
    }

    public synchronized boolean isTrue() {
        return value;
    }

    public synchronized boolean isFalse() {
        return !value;
    }

    public boolean waitTrue() {
        return await(true, 0L);
    }

    public boolean waitTrue(long millis) {
        return await(true, millis);
    }

    public boolean waitFalse() {
        return await(false, 0L);
    }

    public boolean waitFalse(long millis) {
        return await(false, millis);
    }

    /** Waits until the flag has the wanted value or, when millis is positive, that time has passed. */
    private synchronized boolean await(boolean wanted, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (value != wanted) {
            long left = millis > 0 ? end - System.currentTimeMillis() : 0L;
            if (millis > 0 && left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return value == wanted;
    }
}
