package com.elrorio.util.filter;

/** Obfuscator counter holder; it stays 0. */
public final class Counters {
    public static int count;

    private Counters() {
    }
}
