/*
 * Models the SSH transport message with type number 21, which carries no payload of its own. Both
 * readFrom factories only check their argument for null and then build a fresh instance, reading
 * nothing from the input. Because there is no writeTo override, serializing writes only what
 * Message writes.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Assertions;

import java.io.InputStream;

public class SshMsgNewKeys extends Message {
    public static final int TYPE = 21;
    private static final String TEXT;

    static {
        // decode the obfuscated text
        char[] chars = "".toCharArray();
        // The same five-key XOR cycle as the other messages, with the index modulo 5 choosing the
        // key; for example, index 6 uses case 1, key 7.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TEXT = new String(chars).intern();
    }

    public static SshMsgNewKeys readFrom(InputStream inputStream) {
        // Nothing is read here, because this message has no fields to parse.
        Assertions.checkNotNull(inputStream);
        return new SshMsgNewKeys();
    }

    public static Message readFrom(SshReader reader) {
        Assertions.checkNotNull(reader);
        return new SshMsgNewKeys();
    }

    public SshMsgNewKeys() {
        super(TYPE);
    }

    @Override
    public String toString() {
        return TEXT;
    }
}
