/*
 * Copies a local folder tree to the server under remoteDir plus the folder's own name, creating
 * each remote folder that does not yet exist and going down at most depth levels. Each file goes
 * through the inherited transfer wrapper, keyed by its local path, which abort also uses. A false
 * result from that wrapper stops the whole walk.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.TimePeriod;

import java.io.File;
import java.util.Date;

/**
 * Uploads a local folder into a remote one, to a depth.
 */
class UploadDirectoryOperation extends DirectoryOperation {

    private final File localDir;
    private final String remoteDir;

    UploadDirectoryOperation(TransferAction action, File localDir, String remoteDir, boolean delete,
                             boolean preserveTimestamp, int depth, TimePeriod attemptPeriod, Integer fileLimit) {
        super(action, delete, preserveTimestamp, depth, attemptPeriod, fileLimit);
        this.localDir = localDir;
        this.remoteDir = remoteDir;
    }

    void walk(AftpFileTransfer transfer) throws FileTransferException {
        upload(transfer, localDir, join(remoteDir, localDir.getName()), depth);
    }

    private boolean upload(AftpFileTransfer transfer, File folder, String remote, int levels)
            throws FileTransferException {
        if (!transfer.exists(remote)) {
            transfer.makeDir(remote);
        }
        File[] children = folder.listFiles();
        // listFiles returns null for an unreadable folder or a non-directory, and that case is
        // treated as an empty folder.
        for (File child : children != null ? children : new File[0]) {
            String target = join(remote, child.getName());
            boolean more;
            if (child.isDirectory()) {
                // At levels 1 a subfolder is skipped without being created, and the loop goes on;
                // with depth 2, for example, only the top folder's files and its direct
                // subfolders' files are uploaded.
                more = levels <= 1 || upload(transfer, child, target, levels - 1);
            } else {
                more = transfer(child.getPath(), () -> {
                    transfer.upload(child, target);
                    if (preserveTimestamp) {
                        transfer.setFileTimestamp(target, new Date(child.lastModified()));
                    }
                    // Deletion comes last, so a local file is removed only after its upload and
                    // timestamp calls have returned without throwing.
                    if (delete) {
                        child.delete();
                    }
                });
            }
            if (!more) {
                return false;
            }
        }
        return true;
    }

    public void abort(File file) {
        abortName(file.getPath());
    }
}
