/*
 * Reads and writes one file-name entry as a length-prefixed byte string followed by version-4 file
 * attributes. The name stays as raw bytes, so the encoding argument only reaches the attribute
 * codec. readFrom and writeTo use the same field order.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SftpName2 extends SftpName {

    private static final String[] strings = {"".intern(), "".intern()};

    /**
     * The name is read before the attributes because writeTo emits them in that order. The cast
     * throws ClassCastException if the attribute reader returns a different subtype.
     */
    public static SftpName readFrom(InputStream input, String encoding) throws IOException {
        Assertions.checkNotNull(input);
        byte[] fileName = SshString.readValue(input);
        SftpFileAttributes2 attrs = (SftpFileAttributes2) SftpFileAttributes2.readFrom(input, encoding);
        return new SftpName2(fileName, attrs);
    }

    public SftpName2(byte[] fileName, SftpFileAttributes2 attrs) {
        // The same byte array is passed for both of the superclass's leading name parameters.
        super(fileName, fileName, attrs);
    }

    @Override
    public void writeTo(OutputStream output, String encoding) throws IOException {
        Assertions.checkNotNull(output);
        SshString.writeValue(fileName, output);
        attrs.writeTo(output, encoding);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(strings[1]).append(fileName);
        sb.append(strings[0]).append(attrs);
        return sb.toString();
    }
}
