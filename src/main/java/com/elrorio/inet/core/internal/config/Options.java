package com.elrorio.inet.core.internal.config;

/** Obfuscator flag holder; the flags stay false. */
public final class Options {
    public static boolean retryEnabled;

    private Options() {
    }
}
