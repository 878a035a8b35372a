/*
 * Uploads each path from its share of the list into the same relative folder below remoteDir. Each
 * call first resets the connection to remoteDir. When addNonNestedFor accepts the relative path
 * into createdDirs, createDirsFor makes the folders; otherwise the connection moves into the
 * existing folder.
 */
package com.elrorio.filetransfer;

import java.io.File;
import java.util.Vector;

import com.elrorio.util.FileUtils;
import com.elrorio.util.StringUtils;

/**
 * Uploads its share of a local directory's files into the same places below the remote directory, making the
 * remote folders on the way.
 */
class UploadThread2 extends DirectoryThread {

    private final String mask;
    private final String remoteDir;
    private final File localDir;
    /**
     * Holds the relative paths this thread has recorded through addNonNestedFor; each instance has
     * its own vector.
     */
    private final Vector createdDirs = new Vector();

    UploadThread2(WebDavFileTransfer transfer, WebDavFileTransfer owner, String mask, Vector files,
                  String remoteDir, File localDir) {
        super(transfer, files);
        this.mask = mask;
        this.remoteDir = remoteDir;
        this.localDir = localDir;
    }

    @Override
    protected void transfer(String path) throws Exception {
        File localFile = new File(path);
        // This reset is needed because the previous path may have left the connection in a
        // subfolder.
        connection.setDir(remoteDir);
        String relativePath = FileUtils.relativePath(localDir, localFile);
        if (StringUtils.hasText(relativePath)) {
            if (WebDavFileTransfer.addNonNestedFor(connection, createdDirs, relativePath)) {
                WebDavFileTransfer.createDirsFor(connection, relativePath);
            } else {
                connection.setDir(relativePath);
            }
        }
        // Directories in the list only go through the folder step above; only regular files are
        // uploaded, with mask.
        if (localFile.isFile()) {
            connection.upload(mask, localFile);
        }
    }
}
