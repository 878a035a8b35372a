package com.elrorio.util;

/** A {@link TimePeriod}, under the name some callers use. */
public final class Duration extends TimePeriod {

    private Duration(long millis) {
        super(millis);
    }

    public static Duration of(long millis) {
        return new Duration(millis);
    }

    public static Duration ofMillis(long millis) {
        return new Duration(millis);
    }

    public static Duration ofSeconds(long seconds) {
        return new Duration(seconds * 1000L);
    }
}
