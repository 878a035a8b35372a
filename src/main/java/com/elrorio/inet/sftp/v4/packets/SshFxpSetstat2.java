/*
 * Passes the path and version 4 attributes unchanged to SshFxpSetstat; only the accepted attribute
 * type differs.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SshFxpSetstat;

/** SSH_FXP_SETSTAT with version 4 attributes. */
public class SshFxpSetstat2 extends SshFxpSetstat {

    public SshFxpSetstat2(String path, SftpFileAttributes2 attrs) {
        super(path, attrs);
    }
}
