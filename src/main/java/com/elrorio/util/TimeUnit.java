package com.elrorio.util;

/** Time units, with the factor in milliseconds. */
public enum TimeUnit {
    MILLISECONDS(1L),
    SECONDS(1000L),
    MINUTES(60000L),
    HOURS(3600000L);

    public final long factor;

    TimeUnit(long factor) {
        this.factor = factor;
    }
}
