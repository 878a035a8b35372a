/*
 * Holds an amount of time as a count plus a TimeUnit, fixed once built. Comparison converts both
 * spans to base units through each unit's factor, so spans in different units can be ordered. The
 * static factories only choose the unit.
 */
package com.elrorio.util;

public class TimeSpan implements Comparable<TimeSpan> {
    /**
     * Count of units; it may be zero or negative, as the constructor does not check it.
     */
    public final long value;
    public final TimeUnit unit;

    private static final String[] labels;

    // XOR-decodes the toString labels
    static {
        String[] rawLabels = {
                "",
                "",
        };
        String[] decoded = new String[rawLabels.length];
        int i = 0;
        for (String label : rawLabels) {
            StringBuilder sbuild = new StringBuilder();
            char[] chars = label.toCharArray();
            for (int c = 0; c < chars.length; c++) {
                char c1 = chars[c];
                int a;
                switch (c % 5) {
                    case 0:
                        a = 98;
                        break;
                    case 1:
                        a = 87;
                        break;
                    case 2:
                        a = 3;
                        break;
                    case 3:
                        a = 60;
                        break;
                    default:
                        a = 39;
                }
                // The key for each character is picked by its position modulo 5.
                sbuild.append((char) (c1 ^ a));
            }
            decoded[i++] = sbuild.toString().intern();
        }
        labels = decoded;
    }

    /**
     * A null unit is refused through Assertions.notNull; the value field is already set before
     * that check runs.
     */
    public TimeSpan(long value, TimeUnit unit) {
        this.value = value;
        Assertions.notNull(unit);
        this.unit = unit;
    }

    public long toBaseUnits() {
        // The long product is not range-checked, so a very large value times a large factor wraps
        // around.
        return this.value * this.unit.factor;
    }

    public int compareTo(TimeSpan timeSpan) {
        // Two spans equal in base units compare as 0 even when their value and unit differ.
        return Long.valueOf(toBaseUnits()).compareTo(timeSpan.toBaseUnits());
    }

    @Override
    public String toString() {
        // Places the value between the two labels, then appends the unit and a closing brace.
        return labels[0] + this.value + labels[1] + this.unit + '}';
    }

    /**
     * Base units are paired with TimeUnit.MILLISECONDS here, just as kilo units are paired with
     * SECONDS in fromKiloUnits.
     */
    public static TimeSpan fromBaseUnits(long v) {
        return new TimeSpan(v, TimeUnit.MILLISECONDS);
    }

    public static TimeSpan fromKiloUnits(long v) {
        return new TimeSpan(v, TimeUnit.SECONDS);
    }

    public static TimeSpan millis(long v) {
        return new TimeSpan(v, TimeUnit.MILLISECONDS);
    }

    public static TimeSpan seconds(long v) {
        return new TimeSpan(v, TimeUnit.SECONDS);
    }

    public static TimeSpan minutes(long v) {
        return new TimeSpan(v, TimeUnit.MINUTES);
    }

    public static TimeSpan hours(long v) {
        return new TimeSpan(v, TimeUnit.HOURS);
    }
}
