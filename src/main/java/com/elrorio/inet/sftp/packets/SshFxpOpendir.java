/*
 * Serialises a directory open request: the common header, then the path as an SSH string in the
 * given charset.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.OutputStream;

/** SSH_FXP_OPENDIR: path. */
public class SshFxpOpendir extends SftpPacket {

    public static final int TYPE = 11;

    private final String path;

    public SshFxpOpendir(String path) {
        super(TYPE);
        this.path = path;
    }

    @Override
    public void writeTo(OutputStream os, String charset) throws IOException {
        super.writeTo(os, charset);
        // The path is encoded in the session charset, so the server sees the bytes of that
        // encoding.
        SshString.writeValue(path, charset, os);
    }

    @Override
    public String toString() {
        return path;
    }
}
