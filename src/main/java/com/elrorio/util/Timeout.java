/*
 * Pairs an amount with a java.util.concurrent TimeUnit, and can convert it to milliseconds or
 * sleep for it.
 */
package com.elrorio.util;

import java.util.concurrent.TimeUnit;

/** A wait time: an amount in a unit. */
public final class Timeout {

    public final long amount;
    public final TimeUnit unit;

    public Timeout(long amount, TimeUnit unit) {
        Assertions.notNull(unit);
        this.amount = amount;
        this.unit = unit;
    }

    public static Timeout of(long millis) {
        return new Timeout(millis, TimeUnit.MILLISECONDS);
    }

    public static Timeout millis(long millis) {
        return of(millis);
    }

    public static Timeout seconds(long seconds) {
        return new Timeout(seconds, TimeUnit.SECONDS);
    }

    public static Timeout ofSeconds(long seconds) {
        return seconds(seconds);
    }


    public long toMillis() {
        // The TimeUnit conversion saturates at Long.MAX_VALUE instead of overflowing.
        return unit.toMillis(amount);
    }

    /** Sleeps for this time. */
    public void await() {
        try {
            // A zero or negative amount returns at once.
            unit.sleep(amount);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns early, so callers can see the interruption
            // without a checked exception.
            Thread.currentThread().interrupt();
        }
    }
}
