package com.elrorio.inet.client.core.common;

/** Obfuscator flag holder; the flags stay false. */
public final class Options {
    public static boolean flag;

    private Options() {
    }
}
