package com.elrorio.inet.client.core.config;

/** Obfuscator flag holder; the flags stay false. */
public final class Options {
    public static boolean enabled;

    private Options() {
    }
}
