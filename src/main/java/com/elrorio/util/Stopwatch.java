/*
 * Measures elapsed time as Clock.now() minus a start time fixed at construction, either passed in
 * or read from Clock.now().
 */
package com.elrorio.util;

/**
 * Stopwatch
 *
 * Tells the elapsed time since creation.
 *
 */
public class Stopwatch {

    public final long startTime;

    /**
     * The value must use the same scale as Clock.now(), because elapsed subtracts it from that
     * reading.
     */
    public Stopwatch(long startTime) {
        this.startTime = startTime;
    }

    public Stopwatch() {
        this(Clock.now());
    }

    public long elapsed() {
        // For example, a start of 100 and a reading of 250 give 150.
        return Clock.now() - startTime;
    }

    @Override
    public String toString() {
        return strings + startTime + '}';
    }

    private static final String strings;
    static {
       char[] chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 106); break;
             case 1: chars[i] = (char)(chars[i] ^ 96); break;
             case 2: chars[i] = (char)(chars[i] ^ 20); break;
             case 3: chars[i] = (char)(chars[i] ^ 83); break;
             default: chars[i] = (char)(chars[i] ^ (char) 61); break;
          }
       }
       strings = (new String(chars)).intern();
    }
}
