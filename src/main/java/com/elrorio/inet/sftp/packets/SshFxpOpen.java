/*
 * Builds an open request. The access mode and random-access options are merged into one flags word
 * at construction, and writeTo sends the header, path, flags and attributes in that order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.filesystem.AccessMode;
import com.elrorio.inet.filesystem.RandomAccessOptions;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.OutputStream;

/** SSH_FXP_OPEN: path, open flags, attributes. */
public class SshFxpOpen extends SftpPacket {

    public static final int TYPE = 3;

    private final String path;
    private final int flags;
    private final SftpFileAttributes attrs;

    public SshFxpOpen(String path, AccessMode access, RandomAccessOptions options, SftpFileAttributes attrs) {
        super(TYPE);
        this.path = path;
        // OR merges the two values: for example, 0x1 and 0x8 give 0x9. A bit set in both appears
        // only once.
        this.flags = access.getValue() | options.getValue();
        this.attrs = attrs;
    }

    @Override
    public void writeTo(OutputStream os, String charset) throws IOException {
        super.writeTo(os, charset);
        SshString.writeValue(path, charset, os);
        // The flags go out as a single uint32 between the path and the attributes.
        SshUint32.writeIntTo(flags, os);
        attrs.writeTo(os, charset);
    }

    @Override
    public String toString() {
        return path;
    }
}
