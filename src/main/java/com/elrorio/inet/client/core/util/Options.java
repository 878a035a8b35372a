package com.elrorio.inet.client.core.util;

/** Obfuscator flag holder; the flags stay false. */
public final class Options {
    public static boolean enabled;
    public static boolean flag;

    private Options() {
    }
}
