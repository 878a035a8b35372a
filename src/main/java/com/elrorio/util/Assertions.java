/*
 * Offers many alias names for the checks in Preconditions, each one a direct forward, so callers
 * get NullPointerException for null values, IllegalArgumentException for failed conditions or
 * ranges, and IllegalStateException for failed state checks. The value-returning forms give back
 * their input, so a check can sit inside an assignment. A few methods, such as the array bounds
 * check and checkGreaterThan, build their condition here before forwarding.
 */
package com.elrorio.util;

/** Argument checks, and the obfuscator's flags {@code state} and {@code flag}, which stay 0. */
public final class Assertions {
    public static int state;
    public static int flag;

    private Assertions() {
    }

    public static <T> T notNull(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static <T> T checkNotNull(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static <T> T assertNotNull(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static <T> T require(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static <T> T requireNonNull(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static <T> T check(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static void checkString(String value) {
        // A null or empty string fails with IllegalArgumentException, not NullPointerException,
        // and the failing value itself is passed as the message.
        Preconditions.checkArgument(value != null && !value.isEmpty(), value);
    }

    public static void check(byte[] data, int offset, int length) {
        Preconditions.checkNotNull(data);
        // A range that ends exactly at the array end passes: offset 2 and length 3 on a 5-byte
        // array are accepted, and so is a zero length at any offset from 0 to data.length.
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IndexOutOfBoundsException();
        }
    }

    public static void require(boolean condition, String message) {
        Preconditions.checkArgument(condition, message);
    }

    public static void isTrue(boolean condition, String message) {
        Preconditions.checkArgument(condition, message);
    }

    public static void assertTrue(boolean condition, String message) {
        Preconditions.checkArgument(condition, message);
    }

    public static void checkArgument(boolean condition, String message) {
        Preconditions.checkArgument(condition, message);
    }

    public static void checkState(boolean condition, String message) {
        Preconditions.checkState(condition, message);
    }

    /**
     * The single-bound forms allow any value up to Long.MAX_VALUE: check(5, 0, m) returns 5, while
     * check(-1, 0, m) throws IllegalArgumentException with message m.
     */
    public static long check(long value, long min, String message) {
        return Preconditions.checkRange(value, min, message);
    }

    public static long checkRange(long value, long min, String message) {
        return Preconditions.checkRange(value, min, message);
    }

    public static long notLessThan(long value, long min, String message) {
        return Preconditions.checkRange(value, min, message);
    }

    public static long checkLowerBound(long value, long min, String message) {
        return Preconditions.checkRange(value, min, message);
    }

    public static long checkAtLeast(long value, long min, String message) {
        return Preconditions.checkRange(value, min, message);
    }

    public static long requireNonNegative(long value, long min, String message) {
        return Preconditions.checkRange(value, min, message);
    }

    public static long requireNonNegativeLimit(long value, long min, String message) {
        return Preconditions.checkRange(value, min, message);
    }

    /**
     * Unlike the other bound checks this bound is exclusive, so checkGreaterThan(0, 0, m) throws.
     */
    public static long checkGreaterThan(long value, long min, String message) {
        Preconditions.checkArgument(value > min, message);
        return value;
    }

    /**
     * Both bounds are inclusive: assertInRange(10, 0, 10, m) returns 10.
     */
    public static long assertInRange(long value, long min, long max, String message) {
        return Preconditions.checkRange(value, min, max, message);
    }

    /**
     * Compares exact long values; int arguments are widened before the comparison.
     */
    public static void checkEqual(long left, long right, String message) {
        Preconditions.checkArgument(left == right, message);
    }
}
