/*
 * Passes the path and version 4 attributes unchanged to SshFxpMkdir; only the accepted attribute
 * type differs.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SshFxpMkdir;

/** SSH_FXP_MKDIR with version 4 attributes. */
public class SshFxpMkdir2 extends SshFxpMkdir {

    public SshFxpMkdir2(String path, SftpFileAttributes2 attrs) {
        super(path, attrs);
    }
}
