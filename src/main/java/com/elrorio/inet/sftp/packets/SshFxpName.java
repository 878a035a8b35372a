/*
 * Parses a name reply from the body that PacketReader hands over: the request id as a uint32, a
 * count, then that many SftpName entries, each read in the session charset.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** SSH_FXP_NAME: the names of a READDIR, REALPATH or READLINK reply. */
public class SshFxpName extends SftpPacket {

    public static final int TYPE = 104;

    private final SftpName[] names;

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        // The id pairs the reply with its request and is kept as a long, like the ids PacketWriter
        // assigns.
        long id = SshUint32.readLongFrom(is);
        // The count sizes the array directly, so a count of 0 gives an empty name list.
        SftpName[] names = new SftpName[SshUint32.readIntFrom(is)];
        for (int i = 0; i < names.length; i++) {
            names[i] = SftpName.readFrom(is, charset);
        }
        SftpPacket p = new SshFxpName(names);
        p.setId(id);
        return p;
    }

    public SshFxpName(SftpName[] names) {
        super(TYPE);
        this.names = names;
    }

    public SftpName[] getNames() {
        return names;
    }

    @Override
    public String toString() {
        // The log text is the names array rendered by Arrays.toString.
        return Arrays.toString(names);
    }
}
