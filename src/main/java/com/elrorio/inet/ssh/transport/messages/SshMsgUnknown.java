/*
 * Wraps a transport message whose type has no class of its own, keeping the type number and the
 * payload bytes unparsed. Unlike the other messages, it has no TYPE constant and no readFrom
 * factory, so it is built directly from a type number and a byte array. writeTo writes the
 * superclass part and then those bytes as they are. accept routes the message to the dispatcher's
 * onSshMsgUnknown.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.OutputStream;

public class SshMsgUnknown extends Message implements TransportDispatchable {
    private final byte[] data;
    private static final String TEXT;

    static {
        // decode the obfuscated text
        char[] chars = "".toCharArray();
        // The chars go through the same five-key XOR cycle, with the index modulo 5 choosing the
        // key; for example, index 2 uses key 81.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TEXT = new String(chars).intern();
    }

    public SshMsgUnknown(int type, byte[] data) {
        super(type);
        Assertions.checkNotNull(data);
        // The array is stored by reference, and getData returns that same array without copying.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(outputStream);
        // The bytes are written as they are, with no string framing added, unlike SshMsgIgnore's
        // SSH string; the output is therefore exactly the stored bytes.
        outputStream.write(data);
    }

    @Override
    public void writeTo(SshWriter sshWriter) throws IOException {
        super.writeTo(sshWriter);
        sshWriter.write(data);
    }

    public boolean accept(TransportMessageDispatcher transportMessageDispatcher) {
        return transportMessageDispatcher.onSshMsgUnknown(this);
    }

    @Override
    public String toString() {
        // This uses the inherited type field; for example, a type of 50 gives TEXT followed by
        // "50".
        return TEXT + type;
    }
}
