/*
 * Serialises a write request: the handle as an SSH string, the offset as a uint64, then the data
 * as a length-prefixed SSH string.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint64;

import java.io.IOException;
import java.io.OutputStream;

/** SSH_FXP_WRITE: handle, offset, data. */
public class SshFxpWrite extends SftpPacket {

    public static final int TYPE = 6;

    private final byte[] handle;
    private final long offset;
    private final byte[] data;

    public SshFxpWrite(byte[] handle, long offset, byte[] data) {
        super(TYPE);
        this.handle = handle;
        this.offset = offset;
        this.data = data;
    }

    @Override
    public void writeTo(OutputStream os, String charset) throws IOException {
        super.writeTo(os, charset);
        SshString.writeValue(handle, os);
        SshUint64.writeLongTo(offset, os);
        // Unlike the offset, the data is sent length-prefixed, so its byte count travels with it.
        SshString.writeValue(data, os);
    }

    @Override
    public String toString() {
        // For example, "0+1024" for 1024 bytes written at the start.
        return offset + "+" + data.length;
    }
}
