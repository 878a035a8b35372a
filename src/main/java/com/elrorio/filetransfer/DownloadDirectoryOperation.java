/*
 * Copies a remote folder tree into a folder under the transfer's local directory, stopping at a
 * set depth. walk picks the local target and starts download. download creates the local folder,
 * lists the remote one and recurses into subfolders. It hands each file to the inherited transfer
 * helper, whose result decides whether the walk goes on. A false result climbs back through every
 * level of recursion and ends the whole walk.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.EnumerationIterable;
import com.elrorio.util.TimePeriod;

import java.io.File;
import java.nio.file.Path;

/**
 * Downloads a remote folder into the local folder (or the given local path under it), to a depth.
 */
class DownloadDirectoryOperation extends DirectoryOperation {

    private final String remoteDir;
    private final String localPath;

    DownloadDirectoryOperation(TransferAction action, String remoteDir, boolean delete, boolean preserveTimestamp,
                               int depth, TimePeriod attemptPeriod, String localPath, Integer fileLimit) {
        super(action, delete, preserveTimestamp, depth, attemptPeriod, fileLimit);
        this.remoteDir = remoteDir;
        this.localPath = localPath;
    }

    void walk(AftpFileTransfer transfer) throws FileTransferException {
        // When localPath is empty, the local folder takes the remote folder's last name: remoteDir
        // "/data/logs" gives "logs".
        download(transfer, remoteDir, localPath.isEmpty() ? new File(remoteDir).getName() : localPath, depth);
    }

    private boolean download(AftpFileTransfer transfer, String remote, String local, int levels)
            throws FileTransferException {
        // The local folder is created before listing, so a remote folder with no entries still
        // appears locally.
        new File(transfer.getLocalDir(), local).mkdirs();
        Iterable<RemoteFile> listing = EnumerationIterable.fromEnumeration(transfer.getDirListing(remote, ".*"));
        Path root = new File(transfer.getLocalDir(), local).toPath().normalize();
        for (RemoteFile file : listing) {
            // Skips any entry whose name, once normalized, would land outside the local folder,
            // such as "../x".
            if (!root.resolve(file.getFilename()).normalize().startsWith(root))
                continue;
            String source = join(remote, file.getFilename());
            String target = local + File.separator + file.getFilename();
            boolean more;
            if (file.isDirectory()) {
                // At levels 1 a subfolder counts as done without being entered. With depth 2, the
                // files of the top folder and of its direct subfolders are copied, and nothing
                // deeper.
                more = levels <= 1 || download(transfer, source, target, levels - 1);
            } else {
                more = transfer(source, () -> {
                    File written = transfer.download(source, target);
                    // Listing dates are turned into milliseconds for setLastModified; an entry
                    // without a date keeps the time its download gave it.
                    if (preserveTimestamp && file.getDate() != null) {
                        written.setLastModified(file.getDate().getTime());
                    }
                    // The remote file is deleted only after its download has returned.
                    if (delete) {
                        transfer.deleteFile(source);
                    }
                });
            }
            if (!more) {
                return false;
            }
        }
        return true;
    }

    public void abort(String filename) {
        abortName(filename);
    }
}
