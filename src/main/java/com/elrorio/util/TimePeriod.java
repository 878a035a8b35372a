/*
 * Holds a length of time as plain milliseconds, scaled by the factories: ofSeconds(3) holds 3000
 * and ofMinutes(2) holds 120000. The protected constructor lets subclasses reuse the same store.
 */
package com.elrorio.util;

/** A length of time, kept in milliseconds. */
public class TimePeriod {

    private final long millis;

    protected TimePeriod(long millis) {
        this.millis = millis;
    }

    public static TimePeriod ofMillis(long millis) {
        return new TimePeriod(millis);
    }

    public static TimePeriod ofSeconds(long seconds) {
        return new TimePeriod(seconds * 1000L);
    }

    public static TimePeriod ofMinutes(long minutes) {
        return new TimePeriod(minutes * 60000L);
    }

    public long toMillis() {
        return millis;
    }
}
