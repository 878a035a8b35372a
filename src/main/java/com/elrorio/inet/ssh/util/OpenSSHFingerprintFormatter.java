/*
 * Gives the MD5 digest of a key blob as lowercase hex pairs joined by colons.
 */
package com.elrorio.inet.ssh.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The MD5 fingerprint of a key blob, as colon-separated hex pairs. */
public class OpenSSHFingerprintFormatter implements KeyFingerprintFormatter {

    public String format(byte[] key) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key)) {
                // A colon comes before every pair but the first, so the 16 digest bytes give 47
                // characters.
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
