/*
 * Reads owner, group and type from version 4 attributes, loading them on demand through
 * ensureAttributesInit. Each accessor casts attrs to SftpFileAttributes2 and so relies on attrs
 * holding that type.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.filesystem.FileType;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.v3.SftpFile3;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;

/** A file of a version 4 client: owner and group are names, the type has its own field. */
public class SftpFile4 extends SftpFile3 {

    public SftpFile4(String path, SftpClient4 client) {
        super(path, client);
    }

    public SftpFile4(SftpFile4 parent, String path, SftpClient4 client) {
        super(parent, path, client);
    }

    public SftpFile4(SftpFile4 parent, String path, SftpFileAttributes2 attrs, SftpClient4 client) {
        super(parent, path, attrs, client);
    }

    @Override
    public String getOwner() throws SftpException {
        // Attributes are loaded first if they have not been fetched yet, so the cast below reads a
        // filled value.
        ensureAttributesInit();
        return ((SftpFileAttributes2) attrs).getOwner();
    }

    @Override
    public String getGroup() throws SftpException {
        ensureAttributesInit();
        return ((SftpFileAttributes2) attrs).getGroup();
    }

    @Override
    public FileType getType() throws SftpException {
        ensureAttributesInit();
        // The type comes from its own attribute field rather than from permission bits.
        int type = ((SftpFileAttributes2) attrs).getFileType();
        // Codes map as 1 to FILE, 2 to DIRECTORY and 3 to LINK; any other code, such as 5, becomes
        // OTHER.
        return type == 1 ? FileType.FILE : type == 2 ? FileType.DIRECTORY : type == 3 ? FileType.LINK : FileType.OTHER;
    }
}
