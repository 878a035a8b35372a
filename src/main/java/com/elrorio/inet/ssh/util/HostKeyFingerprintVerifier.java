/*
 * Checks a host's public key by turning its raw bytes into a fingerprint string through a
 * formatter and then looking that string up in the known fingerprints stored for that host. verify
 * returns normally on a match and signals rejection only by throwing VerificationException, so
 * callers treat a normal return as acceptance. Both collaborators are fixed at construction and
 * appear in toString.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.util.Assertions;

import java.net.InetAddress;

/**
 * Validates a host key sent over an ssh connection against a set of already
 * known fingerprints by first formatting into a string.
 *
 * @see KeyFingerprintFormatter
 * @see SshHostKeys
 */
public class HostKeyFingerprintVerifier implements HostKeyVerifier {

    private final KeyFingerprintFormatter formatter;
    private final SshHostKeys knownKeys;
    private static final String[] STRINGS;

    static {
        STRINGS = new String[]{decode(""), decode("")};
    }

    public HostKeyFingerprintVerifier(KeyFingerprintFormatter formatter, SshHostKeys knownKeys) {
        Assertions.assertNotNull(formatter);
        this.formatter = formatter;
        Assertions.assertNotNull(knownKeys);
        this.knownKeys = knownKeys;
    }

    public HostKeyFingerprintVerifier(SshHostKeys knownKeys) {
        // Without an explicit formatter, fingerprints come from OpenSSHFingerprintFormatter, and
        // the lookup compares exact strings, so stored fingerprints must match the text that
        // formatter produces.
        this(new OpenSSHFingerprintFormatter(), knownKeys);
    }

    public void verify(InetAddress host, byte[] key) throws VerificationException {
        String f = formatter.format(key);
        // A host with no entry at all is rejected in the same way as a host whose key differs.
        if (!knownKeys.isKnownKey(host, f)) {
            throw new VerificationException();
        }
    }

    public SshHostKeys getKnownKeys() {
        return knownKeys;
    }

    @Override
    public String toString() {
        return STRINGS[1] + formatter + STRINGS[0] + knownKeys + '}';
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            // Each character is XORed with a key picked by its index modulo 5, so indexes 0 and 5
            // share the same key.
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 3;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
