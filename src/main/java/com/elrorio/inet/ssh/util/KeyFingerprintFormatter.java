package com.elrorio.inet.ssh.util;

/** Formats a host key blob as a fingerprint string. */
public interface KeyFingerprintFormatter {

    String format(byte[] key);
}
