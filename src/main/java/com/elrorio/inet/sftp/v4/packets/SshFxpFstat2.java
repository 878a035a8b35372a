/*
 * Extends the fstat request with attribute presence flags. readFrom parses a request id, the
 * handle bytes and then the flags. writeTo lets the superclass write its fields first and then
 * appends the flags, so the flags always sit at the end of the encoded body, matching the read
 * order.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpFstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFstat2 extends SshFxpFstat {

    private final AttributePresenceFlags2 flags;

    private static final String text = "".intern();

    public static SftpPacket readFrom(InputStream input, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(input);
        byte[] handle = SshString.readValue(input);
        // The cast requires the flag reader to return this subtype; any other subtype ends the
        // read with a ClassCastException.
        AttributePresenceFlags2 flags = (AttributePresenceFlags2) AttributePresenceFlags2.readFrom(input, encoding);
        SftpPacket p = new SshFxpFstat2(handle, flags);
        // The id is set after construction because the constructor takes only the handle and the
        // flags.
        p.setId(id);
        return p;
    }

    public SshFxpFstat2(byte[] handle, AttributePresenceFlags2 flags) {
        super(handle);
        // Flags are mandatory here, since writeTo and toString dereference them.
        Assertions.checkNotNull(flags);
        this.flags = flags;
    }

    public AttributePresenceFlags2 getFlags() {
        return flags;
    }

    @Override
    public void writeTo(OutputStream output, String encoding) throws IOException {
        super.writeTo(output, encoding);
        flags.writeTo(output);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append(text);
        sb.append(flags);
        return sb.toString();
    }
}
