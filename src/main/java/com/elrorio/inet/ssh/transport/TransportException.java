/*
 * IOException subtype for transport failures. The wrapping constructor builds its message from two
 * fixed parts, the wrapped exception's class name and its message, and then records that exception
 * as the cause.
 */
package com.elrorio.inet.ssh.transport;

import java.io.IOException;

public class TransportException extends IOException {

    public TransportException() {
    }

    public TransportException(String aMessage) {
        super(aMessage);
    }

    public TransportException(Exception aE) {
        // The delegating this call must come first, so the cause is attached afterwards; a null
        // message from aE is concatenated as the text "null".
        this(encodedStrings[0] + aE.getClass().getName() + encodedStrings[1] + aE.getMessage());
        // initCause succeeds here because the String constructor leaves the cause unset.
        initCause(aE);
    }

    private static final String[] encodedStrings = new String[]{
        decode(""), decode("")
    };

    // Restores an obfuscated string literal by XOR with a repeating 5-char key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
