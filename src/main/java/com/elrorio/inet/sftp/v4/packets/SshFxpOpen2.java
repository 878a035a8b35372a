/*
 * Passes the path, access mode, options and version 4 attributes unchanged to SshFxpOpen, so it
 * differs from the base only in requiring the version 4 attribute type.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.filesystem.AccessMode;
import com.elrorio.inet.filesystem.RandomAccessOptions;
import com.elrorio.inet.sftp.packets.SshFxpOpen;

/** SSH_FXP_OPEN with version 4 attributes. */
public class SshFxpOpen2 extends SshFxpOpen {

    public SshFxpOpen2(String path, AccessMode access, RandomAccessOptions options, SftpFileAttributes2 attrs) {
        super(path, access, options, attrs);
    }
}
