/*
 * Models the SSH transport message with type number 6, which carries the accepted service's name
 * as one string field. The two readFrom factories parse that string from an InputStream or an
 * SshReader, and the constructor rejects a null name. The two writeTo overloads write the
 * superclass part and then the name. The static block fills a two-entry text array, and toString
 * prefixes the name with the first entry.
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

public class SshMsgServiceAccept extends Message {
    public static final int TYPE = 6;
    private final String serviceName;
    private static final String[] texts;

    static {
        // decode the obfuscated texts
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        // Each char is XORed with a key chosen by its index modulo 5; for example, index 5 wraps
        // back to case 0 and uses key 33.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Entry 0 is the one toString uses as a prefix.
        decoded[0] = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars2[i] = (char) (chars2[i] ^ key);
        }
        decoded[1] = new String(chars2).intern();
        texts = decoded;
    }

    public static SshMsgServiceAccept readFrom(InputStream inputStream) throws IOException {
        Assertions.checkNotNull(inputStream);
        // The bytes become a String using the platform default charset, which matches the
        // getBytes() call in writeTo(OutputStream); the SshReader path relies on readString
        // instead.
        String serviceName = new String(SshString.readValue(inputStream));
        return new SshMsgServiceAccept(serviceName);
    }

    public static Message readFrom(SshReader reader) throws IOException {
        Assertions.checkNotNull(reader);
        String serviceName = reader.readString();
        return new SshMsgServiceAccept(serviceName);
    }

    public SshMsgServiceAccept(String serviceName) {
        super(TYPE);
        Assertions.checkNotNull(serviceName);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(outputStream);
        // The name is encoded with the platform default charset and written as an SSH string after
        // the superclass part.
        SshString.writeValue(serviceName.getBytes(), outputStream);
    }

    @Override
    public void writeTo(SshWriter sshWriter) throws IOException {
        super.writeTo(sshWriter);
        // This overload leaves the string encoding to SshWriter.writeString, so it may not match
        // the OutputStream path byte for byte.
        sshWriter.writeString(serviceName);
    }

    @Override
    public String toString() {
        // For example, a service name of "abc" gives texts[0] followed directly by "abc", with no
        // separator added.
        return texts[0] + serviceName;
    }
}
