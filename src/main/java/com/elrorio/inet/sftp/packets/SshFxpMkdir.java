/*
 * Serialises a directory creation request: the common header from SftpPacket, the path as an SSH
 * string in the given charset, then the attributes.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.OutputStream;

/** SSH_FXP_MKDIR: path, attributes. */
public class SshFxpMkdir extends SftpPacket {

    public static final int TYPE = 14;

    private final String path;
    private final SftpFileAttributes attrs;

    public SshFxpMkdir(String path, SftpFileAttributes attrs) {
        super(TYPE);
        this.path = path;
        this.attrs = attrs;
    }

    @Override
    public void writeTo(OutputStream os, String charset) throws IOException {
        // The superclass writes the shared header first, so the fields after it line up where the
        // server expects them.
        super.writeTo(os, charset);
        SshString.writeValue(path, charset, os);
        attrs.writeTo(os, charset);
    }

    @Override
    public String toString() {
        // Only the path is returned, which is what the packet log prints.
        return path;
    }
}
