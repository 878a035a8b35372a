/*
 * Downloads single remote files for a directory worker, putting each one into the local folder
 * that matches its place below remoteDir.
 */
package com.elrorio.filetransfer;

import java.io.File;
import java.util.Vector;

import com.elrorio.util.FileUtils;
import com.elrorio.util.StringUtils;

/**
 * Downloads its share of a remote directory's files (paths below remoteDir) into the same places below localDir.
 */
class DownloadThread extends DirectoryThread {

    private final String remoteDir;
    private final File localDir;

    DownloadThread(WebDavFileTransfer transfer, WebDavFileTransfer owner, Vector files, String remoteDir,
                   File localDir) {
        super(transfer, files);
        this.remoteDir = remoteDir;
        this.localDir = localDir;
    }

    @Override
    protected void transfer(String path) throws Exception {
        File remoteFile = new File(path);
        // Both directories are reset to the roots on every call. That way the relative change
        // below starts from remoteDir, not from wherever the previous file left the connection.
        connection.setDir(remoteDir);
        connection.setLocalDir(localDir);
        String relativePath = FileUtils.relativePath(new File(remoteDir), remoteFile);
        if (StringUtils.hasText(relativePath)) {
            connection.setDir(relativePath);
            // makeLocalDir creates the matching local subfolder, which then becomes the target of
            // the download.
            connection.setLocalDir(connection.makeLocalDir(relativePath));
        }
        connection.download(remoteFile.getName());
    }
}
