package com.elrorio.inet.client.common.shared;

/** Obfuscator flag holder; the flags stay false. */
public final class Options {
    public static boolean toggle;

    private Options() {
    }
}
