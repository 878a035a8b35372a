/*
 * Static millisecond helpers on the wall clock: deadlines counted from now, expiry checks, elapsed
 * time and an interrupt-aware sleep.
 */
package com.elrorio.inet.fetch;

import java.io.InterruptedIOException;

/**
 * Millisecond time helpers of the data channel.
 */
final class Timeouts {

    private Timeouts() {
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static long after(long millis) {
        return now() + millis;
    }

    static boolean expired(long time) {
        return now() >= time;
    }

    static long elapsedSince(long time) {
        // Floored at 1, so a call in the same millisecond as time gives 1, never 0 or a negative
        // value.
        return Math.max(1L, now() - time);
    }

    static void sleep(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(Math.max(1L, millis));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an
            // InterruptedIOException, so callers that only handle IOException still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }
}
