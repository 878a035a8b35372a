/*
 * Models the SSH transport message with type number 3, whose payload is a single uint32 kept as
 * messageNo. Either readFrom factory parses that value, from an InputStream through SshUint32 or
 * from an SshReader. Either writeTo overload writes the superclass part and then the number.
 * toString appends the number to a fixed text built in the static block.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUnimplemented extends Message {
    public static final int TYPE = 3;
    /**
     * A long is used so the whole unsigned 32-bit range, 0 to 4294967295, stays positive; in an
     * int, values above 2147483647 would turn negative.
     */
    private final long messageNo;
    private static final String TEXT;

    static {
        // decode the obfuscated text
        char[] chars = "".toCharArray();
        // Each char is XORed with a key picked by its index modulo 5; for example, index 4 falls
        // to the default case and uses key 32.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TEXT = new String(chars).intern();
    }

    public static SshMsgUnimplemented readFrom(InputStream inputStream) throws IOException {
        Assertions.checkNotNull(inputStream);
        // The uint32 is widened to long on reading, so a wire value of 0xFFFFFFFF comes back as
        // 4294967295 rather than -1.
        long messageNo = SshUint32.readLongFrom(inputStream);
        return new SshMsgUnimplemented(messageNo);
    }

    public static Message readFrom(SshReader reader) throws IOException {
        Assertions.checkNotNull(reader);
        long messageNo = reader.readUint32();
        return new SshMsgUnimplemented(messageNo);
    }

    public SshMsgUnimplemented(long messageNo) {
        super(TYPE);
        this.messageNo = messageNo;
    }

    public long getMessageNo() {
        return messageNo;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(outputStream);
        // The number goes back out as a uint32 after the superclass part.
        SshUint32.writeLongTo(messageNo, outputStream);
    }

    @Override
    public void writeTo(SshWriter sshWriter) throws IOException {
        super.writeTo(sshWriter);
        sshWriter.writeUint32(messageNo);
    }

    @Override
    public String toString() {
        // For example, a messageNo of 7 gives TEXT followed by "7".
        return TEXT + messageNo;
    }
}
