/*
 * Passes the handle and version 4 attributes unchanged to SshFxpFsetstat; only the accepted
 * attribute type differs.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SshFxpFsetstat;

/** SSH_FXP_FSETSTAT with version 4 attributes. */
public class SshFxpFsetstat2 extends SshFxpFsetstat {

    public SshFxpFsetstat2(byte[] handle, SftpFileAttributes2 attrs) {
        super(handle, attrs);
    }
}
