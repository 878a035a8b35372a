package com.elrorio.inet.client.core.settings;

/** Obfuscator flag holder; the flags stay false. */
public final class Options {
    public static boolean flag;

    private Options() {
    }
}
