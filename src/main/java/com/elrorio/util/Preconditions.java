/*
 * Throws the standard exceptions when a check fails and otherwise returns the checked value, so a
 * check can wrap an expression. Every range form ends in the two-bound checkRange, and the
 * single-bound forms pass Long.MAX_VALUE as the upper limit.
 */
package com.elrorio.util;

/** Argument and state checks. */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T notNull(T value) {
        return checkNotNull(value);
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            // A null message gives an exception whose message is null.
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static long checkRange(long value, long min, long max, String message) {
        // Both bounds are inclusive, and a min above max fails every value.
        checkArgument(value >= min && value <= max, message);
        return value;
    }

    public static long checkRange(long value, long min, String message) {
        return checkRange(value, min, Long.MAX_VALUE, message);
    }

    public static long checkMin(long value, long min, String message) {
        return checkRange(value, min, message);
    }

    public static long checkMinimum(long value, long min, String message) {
        return checkRange(value, min, message);
    }

    public static long checkAtLeast(long value, long min, String message) {
        return checkRange(value, min, message);
    }
}
