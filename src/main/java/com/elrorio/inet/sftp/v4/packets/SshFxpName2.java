/*
 * Parses an SSH_FXP_NAME reply in its version 4 layout. readFrom reads the uint32 request id and a
 * uint32 count, then that many entries through SftpName2.readFrom with the given charset, and
 * wraps them in a packet carrying the id.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/** SSH_FXP_NAME of version 4: names without long names. */
public class SshFxpName2 extends SshFxpName {

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long id = SshUint32.readLongFrom(is);
        SftpName[] names = new SftpName[SshUint32.readIntFrom(is)];
        for (int i = 0; i < names.length; i++) {
            names[i] = SftpName2.readFrom(is, charset);
        }
        SftpPacket p = new SshFxpName2(names);
        p.setId(id);
        return p;
    }

    public SshFxpName2(SftpName[] names) {
        super(names);
    }
}
