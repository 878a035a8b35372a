package com.elrorio.inet.client;

/**
 * Obfuscator flag holder; stays false.
 */
public final class ClientFlags {

    public static boolean debugFlag;

    private ClientFlags() {
    }
}
