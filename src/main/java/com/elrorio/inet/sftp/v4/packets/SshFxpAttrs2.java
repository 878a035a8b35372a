/*
 * Parses an SSH_FXP_ATTRS reply: readFrom takes the uint32 request id, then a version 4 attribute
 * block, and stores the id on the new packet. The cast is sound since SftpFileAttributes2.readFrom
 * always returns its own type.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpAttrs;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/** SSH_FXP_ATTRS with version 4 attributes. */
public class SshFxpAttrs2 extends SshFxpAttrs {

    public static SftpPacket readFrom(InputStream is, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(is);
        SftpPacket p = new SshFxpAttrs2((SftpFileAttributes2) SftpFileAttributes2.readFrom(is, encoding));
        p.setId(id);
        return p;
    }

    public SshFxpAttrs2(SftpFileAttributes2 attrs) {
        super(attrs);
    }
}
