package com.elrorio.inet.client.common.util;

/** Obfuscator flag holder; the flags stay false. */
public final class Options {
    public static boolean enabled;

    private Options() {
    }
}
