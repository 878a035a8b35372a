/*
 * Requests up to length bytes at offset from an open handle. writeTo sends the handle as an SSH
 * string, the offset as a uint64 and the length as a uint32.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.ssh.types.SshUint64;

import java.io.IOException;
import java.io.OutputStream;

/** SSH_FXP_READ: handle, offset, length. */
public class SshFxpRead extends SftpPacket {

    public static final int TYPE = 5;

    private final byte[] handle;
    private final long offset;
    private final int length;

    public SshFxpRead(byte[] handle, long offset, int length) {
        super(TYPE);
        this.handle = handle;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public void writeTo(OutputStream os, String charset) throws IOException {
        super.writeTo(os, charset);
        SshString.writeValue(handle, os);
        // A 64-bit offset lets reads reach beyond 4 GiB.
        SshUint64.writeLongTo(offset, os);
        SshUint32.writeIntTo(length, os);
    }

    @Override
    public String toString() {
        // The log text is offset+length; for example, "32768+32768" for the second 32 KiB block.
        return offset + "+" + length;
    }
}
