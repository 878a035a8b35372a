/*
 * Returns wall-clock milliseconds since the epoch, which move if the system clock is changed.
 */
package com.elrorio.util;

/** The time source. */
public final class Clock {

    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
