/*
 * Adds link handling on top of SftpFile2 by casting the inherited client field to SftpClient3. The
 * public constructors accept only an SftpClient3, and the protected one also takes an SftpClient3.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.SftpFile2;

/** A file of a version 3 client, which has symbolic links. */
public class SftpFile3 extends SftpFile2 {

    public SftpFile3(String path, SftpClient3 client) {
        super(path, client);
    }

    public SftpFile3(SftpFile3 parent, String path, SftpClient3 client) {
        super(parent, path, client);
    }

    protected SftpFile3(SftpFile3 parent, String path, SftpFileAttributes attrs, SftpClient3 client) {
        super(parent, path, attrs, client);
    }

    /**
     * This file's path becomes the new link, and the target's path is where the link points.
     */
    @Override
    public void createNewLink(RemoteFile target) throws SftpException {
        ((SftpClient3) client).symlink(path, target.getPath());
    }

    /**
     * The link text from readLink is handed to client.getFile unchanged.
     */
    @Override
    public RemoteFile getLinkTarget() throws SftpException {
        return client.getFile(((SftpClient3) client).readLink(path));
    }
}
