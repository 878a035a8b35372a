package com.elrorio.util;

/** Binary size units, with the factor in bytes and the unit symbol. */
public enum SizeUnit {
    BYTES(1L, "B"),
    KILOBYTES(1L << 10, "KB"),
    MEGABYTES(1L << 20, "MB"),
    GIGABYTES(1L << 30, "GB"),
    TERABYTES(1L << 40, "TB");

    public final long factor;
    public final String symbol;

    SizeUnit(long factor, String symbol) {
        this.factor = factor;
        this.symbol = symbol;
    }

    /** The largest unit not above the value (bytes for values below one kilobyte). */
    public static SizeUnit forValue(double value) {
        SizeUnit result = BYTES;
        for (SizeUnit unit : values()) {
            if (Math.abs(value) >= unit.factor) {
                result = unit;
            }
        }
        return result;
    }
}
