package com.elrorio.inet.mail;

/** Obfuscator flag holder; the mode stays 0. */
public final class MailSettings {
    public static int mode;

    private MailSettings() {
    }
}
