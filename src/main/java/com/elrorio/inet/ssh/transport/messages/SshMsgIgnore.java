/*
 * Models the SSH transport message with type number 2, whose only payload is a string of arbitrary
 * bytes. Incoming messages are built by one of two static readFrom factories, reading from either
 * a raw InputStream or an SshReader. Outgoing ones are written by the matching writeTo overload,
 * each writing the superclass part first. accept passes the message to a
 * TransportMessageDispatcher and returns that handler's boolean result.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgIgnore extends Message implements TransportDispatchable {
    public static final int TYPE = 2;
    private final byte[] data;
    /**
     * Set once in the static block and returned as it stands by toString.
     */
    private static final String TEXT;

    static {
        // decode the obfuscated text
        char[] chars = "".toCharArray();
        // Each char is XORed with a key chosen by its index modulo 5, so the five keys repeat in
        // order; for example, index 7 falls to case 2 and uses key 122.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TEXT = new String(chars).intern();
    }

    public static SshMsgIgnore readFrom(InputStream inputStream) {
        try {
            byte[] data = SshString.readValue(inputStream);
            return new SshMsgIgnore(data);
        } catch (Exception exception) {
            return new SshMsgIgnore(new byte[0]);
        }
    }

    public static Message readFrom(SshReader reader) throws IOException {
        Assertions.checkNotNull(reader);
        byte[] data = reader.readStringAsByteArray();
        return new SshMsgIgnore(data);
    }

    public SshMsgIgnore(byte[] data) {
        super(TYPE);
        Assertions.checkNotNull(data);
        // The array is kept by reference, not copied, and getData hands back that same array, so a
        // caller's changes to it show through.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // The superclass part is written before the string so the payload follows it.
        super.writeTo(outputStream);
        SshString.writeValue(data, outputStream);
    }

    @Override
    public void writeTo(SshWriter sshWriter) throws IOException {
        super.writeTo(sshWriter);
        sshWriter.writeString(data);
    }

    public boolean accept(TransportMessageDispatcher transportMessageDispatcher) {
        return transportMessageDispatcher.onSshMsgIgnore(this);
    }

    @Override
    public String toString() {
        return TEXT;
    }
}
