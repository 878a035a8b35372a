/*
 * Pulls file entries from its TransferThreadGroup until the queue is empty and transfers each one
 * over its own FileTransfer, either downloading into the local base directory or uploading into
 * the session's remote directory. Each entry is tried up to maxRetries times, with a disconnect
 * between attempts. A 550 reply ends the entry without error, while running out of retries reports
 * a failure to the group. As a listener on its transfer, the worker records size and time for the
 * completion event and forwards progress. When the queue runs dry it sets stopRequested, which the
 * group's waitForCompletion polls.
 */
package com.elrorio.transfer.worker;

import com.elrorio.connection.ConnectionSettings;
import com.elrorio.connection.Flags;
import com.elrorio.connection.TransferContext;
import com.elrorio.connection.events.TransferCompletedEvent;
import com.elrorio.connection.events.TransferProgressEvent;
import com.elrorio.files.entry.FileEntry;
import com.elrorio.files.entry.PathUtils;
import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.FileTransferChangeDirEvent;
import com.elrorio.filetransfer.FileTransferCommandEvent;
import com.elrorio.filetransfer.FileTransferConnectedEvent;
import com.elrorio.filetransfer.FileTransferCreateDirEvent;
import com.elrorio.filetransfer.FileTransferDeleteDirEvent;
import com.elrorio.filetransfer.FileTransferDeleteFileEvent;
import com.elrorio.filetransfer.FileTransferDisconnectedEvent;
import com.elrorio.filetransfer.FileTransferDownloadEvent;
import com.elrorio.filetransfer.FileTransferException;
import com.elrorio.filetransfer.FileTransferListener;
import com.elrorio.filetransfer.FileTransferProgressEvent;
import com.elrorio.filetransfer.FileTransferRenameFileEvent;
import com.elrorio.filetransfer.FileTransferResponseEvent;
import com.elrorio.filetransfer.FileTransferUploadEvent;
import com.elrorio.filetransfer.SftpTransfer;
import com.elrorio.filetransfer.SslHandshakeEvent;
import com.elrorio.filetransfer.TransferSession;
import com.elrorio.inet.client.internal.flags.Options;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TransferWorker extends StoppableThread implements FileTransferListener {

    ConnectionSettings session = null;

    File localFile = null;

    int index = -1;

    TransferThreadGroup taskQueue = null;

    FileTransfer transfer = null;

    /**
     * Number of attempts per entry; with 0 the retry loop never runs, so entries are still taken
     * from the queue but nothing is transferred.
     */
    int maxRetries = 0;

    // 1 = download, 0 = upload
    private int direction = -1;

    int transferMode = -1;

    String asciiPattern = null;

    /**
     * When 0, the local file's modification time is set from the remote timestamp after each
     * successful transfer.
     */
    int preserveTimestamp = 0;

    TransferContext eventSink = null;

    /**
     * size and lastModified are written by the upload and download callbacks and read when the
     * completion event is built, so they hold the values of the latest transfer event.
     */
    long size = 0;

    long lastModified = 0;

    /**
     * remotePath and localPath hold the current entry's paths; the progress callback reads them,
     * so they must be set before the transfer starts.
     */
    String remotePath = null;

    String localPath = null;

    private static final String[] MESSAGE_LABELS = {"", "", "", "", "", ""};

    /**
     * The transfer mode and retry count are always read from the context, but the ASCII pattern,
     * timestamp mode and eventSink are only taken while StoppableThread.guardCount is 0.
     */
    public TransferWorker(TransferThreadGroup t, int index, int direction, TransferContext eventSink, ConnectionSettings session, File localFile) throws FileTransferException {
        super(t, "".intern() + (index + 1));
        taskQueue = t;
        this.index = index;
        this.direction = direction;
        this.session = session;
        this.localFile = localFile;
        transfer = session.createTransfer();
        transfer.setPassive(eventSink.isPassive());
        transfer.addFileTransferListener(this);
        transferMode = eventSink.getTransferMode();
        maxRetries = eventSink.getRetries();

        if (0 == StoppableThread.guardCount) {
            // A blank or whitespace-only extension list leaves asciiPattern null, so the per-entry
            // ASCII check is skipped.
            if (eventSink.getAsciiExtensions() != null && eventSink.getAsciiExtensions().trim().length() > 0)
                asciiPattern = eventSink.getAsciiExtensions();

            preserveTimestamp = eventSink.getTimestampMode();
            this.eventSink = eventSink;
        }
        if (0 != StoppableThread.guardCount)
            Options.enabled = !Options.enabled;
    }

    @Override
    public void run() {
        try {
            // Remote directories this worker has created or found; on the non-SFTP upload path,
            // later uploads into a directory recorded here skip the existence check.
            Set createdDirs = new HashSet();
            FileEntry entry = null;
            if (transfer != null)
                while ((entry = (FileEntry) taskQueue.nextTask()) != null) {
                    checkInterrupted();
                    String relative = entry.getFullName();
                    // Both paths are a base plus the entry's full name joined by plain string
                    // concatenation, then passed through PathUtils.normalizeSlashes.
                    remotePath = PathUtils.normalizeSlashes(session.getDirectory() + relative);
                    localPath = PathUtils.normalizeSlashes(localFile + relative);
                    // For downloads, an entry whose canonical local path falls outside the base
                    // directory is skipped untransferred, so names containing ".." cannot write
                    // outside it.
                    if (direction == 1 && localFile != null && !isWithin(localFile, localPath))
                        continue;
                    int count = 1;
                    boolean done = false;
                    // Attempts stop once the entry is done, after maxRetries failed attempts, or
                    // when this thread's interrupt flag is set; count only grows on a failure.
                    while (!done && (count <= maxRetries) && !Thread.currentThread().isInterrupted()) {
                        try {
                            checkInterrupted();
                            // Connects lazily, which also restores the connection after the
                            // disconnect done when an attempt fails.
                            if (!transfer.isConnected())
                                transfer.connect();
                            // An entry matching the ASCII pattern always goes in ASCII; otherwise
                            // auto mode is cleared and transferMode picks 0 auto, 1 ASCII, and 2
                            // or any other value binary.
                            if (asciiPattern != null && entry.endsWithAny(asciiPattern))
                                transfer.setAscii();
                            else {
                                transfer.setAuto(false);
                                switch (transferMode) {
                                    case 0:
                                        transfer.setAuto(true);
                                        break;
                                    case 1:
                                        transfer.setAscii();
                                        break;
                                    case 2:
                                        transfer.setBinary();
                                        break;
                                    default:
                                        transfer.setBinary();
                                }
                            }

                            checkInterrupted();
                            if (direction == 1) {
                                File local = null;
                                try {
                                    local = new File(localPath);
                                    // Creates the missing local parent folders so the download has
                                    // a directory to write into.
                                    local.getParentFile().mkdirs();
                                } catch (Exception ex1) {
                                    ex1.printStackTrace();
                                }
                                transfer.setLocalDir(local.getParentFile());
                                transfer.download(remotePath, local.getName());
                            } else {
                                // The upload target directory is built from the session directory
                                // and entry.getName(), not from the relative full name.
                                String remoteDir = PathUtils.normalizeSlashes(session.getDirectory() + "/" + entry.getName());
                                // SFTP transfers check the remote directory on every upload and
                                // log it, while other transfers consult createdDirs first.
                                if (transfer instanceof SftpTransfer) {
                                    try {
                                        if (!((SftpTransfer) transfer).dirExists(remoteDir)) {
                                            eventSink.log(index + MESSAGE_LABELS[1] + remoteDir);
                                            transfer.makeDirRecursive(remoteDir);
                                        }
                                        eventSink.log(index + MESSAGE_LABELS[4] + PathUtils.normalizeSlashes(session.getDirectory() + "".intern() + entry.getName()));
                                        transfer.setDir(remoteDir);
                                        File local = new File(localPath);
                                        transfer.setLocalDir(local.getParentFile());
                                        transfer.upload(local.getName(), entry.getPath());
                                    } catch (FileTransferException ftex) {
                                        ftex.printStackTrace();
                                        throw ftex;
                                    } finally {
                                        // Returns the transfer to the session directory whether or
                                        // not the upload succeeded, so the next entry starts from
                                        // the same remote directory.
                                        transfer.setDir(session.getDirectory());
                                    }
                                } else {
                                    try {
                                        // For a TransferSession only an exact entry in createdDirs
                                        // counts; other transfers also treat a directory as
                                        // present when a recorded directory lies beneath it.
                                        if (!alreadyCreated(remoteDir, createdDirs, transfer instanceof TransferSession)) {
                                            if (!transfer.exists(remoteDir))
                                                transfer.makeDirRecursive(remoteDir);
                                            createdDirs.add(remoteDir);
                                        }

                                        transfer.setDir(remoteDir);
                                        File local = new File(localPath);
                                        transfer.setLocalDir(local.getParentFile());
                                        transfer.upload(local.getName(), entry.getPath());
                                    } catch (FileTransferException ftex) {
                                        ftex.printStackTrace();
                                        throw ftex;
                                    } finally {
                                        transfer.setDir(session.getDirectory());
                                    }
                                }
                            }
                            checkInterrupted();
                            // The remote timestamp of remotePath is copied onto localPath for
                            // uploads as well as downloads; a null timestamp leaves the local time
                            // unchanged.
                            if (preserveTimestamp == 0) {
                                // File modification time needs to be set after upload or download is done
                                Date timestamp = transfer.getFileTimestamp(remotePath);
                                if (timestamp != null) {
                                    File local = new File(localPath);
                                    local.setLastModified(timestamp.getTime());
                                }
                            }
                            done = true;
                            checkInterrupted();
                            // Downloads report the remote path as source and the absolute local
                            // path as target, while uploads swap the two; size and lastModified
                            // come from this transfer's callbacks.
                            if (direction == 1) {
                                eventSink.fireTransferCompleted(
                                        new TransferCompletedEvent(remotePath,
                                                new File(localPath).getAbsolutePath(),
                                                direction,
                                                index,
                                                transfer.getMode(),
                                                size,
                                                lastModified,
                                                transfer
                                        ));
                            }
                            if (direction == 0) {
                                eventSink.fireTransferCompleted(
                                        new TransferCompletedEvent(localPath,
                                                remotePath,
                                                direction,
                                                index,
                                                transfer.getMode(),
                                                size,
                                                lastModified,
                                                transfer
                                        ));
                            }
                        } catch (FileTransferException ftex) {
                            // Both directions use the same test: a message such as "550 No such
                            // file" marks the entry finished with no retry and no report.
                            if ((direction == 1 && ftex.getMessage().trim().startsWith("550"))
                                    || (direction == 0 && ftex.getMessage().trim().startsWith("550"))) {
                                done = true;
                                checkInterrupted();
                            } else {
                                checkInterrupted();
                                // With maxRetries 3, the failures at counts 1 and 2 each increment
                                // count, and the third is reported. The group's uncaughtException
                                // then interrupts every thread in it, this one included, so the
                                // next check ends the loop.
                                if (count >= maxRetries) {
                                    Flags upstream =
                                            new Flags(MESSAGE_LABELS[2] + count +
                                                    MESSAGE_LABELS[0] +
                                                    relative, ftex);
                                    getThreadGroup().uncaughtException(TransferWorker.this, upstream);
                                } else
                                    count++;
                                try {
                                    // Drops the connection so the next attempt reconnects from
                                    // scratch; any error while disconnecting is ignored.
                                    transfer.disconnect();
                                } catch (Exception ignore) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            // Reached when the queue is exhausted or there is no transfer; this flag is what
            // waitForCompletion counts as finished.
            stopRequested = true;
        } catch (Flags bex) {
            // A Flags thrown by checkInterrupted is printed and passed on to the group.
            bex.printStackTrace();
            getThreadGroup().uncaughtException(TransferWorker.this, bex);
        } finally {
            // Runs on every exit path, so the listener is removed and the connection closed even
            // after a failure.
            transfer.removeFileTransferListener(this);
            try {
                transfer.disconnect();
            } catch (Exception  e1) {
                // do nothing
            }
        }
    }

    @Override
    protected void checkInterrupted() throws Flags {
        // When guardCount is 0 and a stop was requested, the transfer is interrupted first, so a
        // blocking operation can be broken off before the base check throws.
        if (0 == StoppableThread.guardCount) {
            if (stopRequested)
                if (transfer != null) {
                    transfer.interrupt();
                }
        }
        super.checkInterrupted();
    }

    /**
     * Appends a separator to the base so "/data" does not accept "/database/x". The base itself
     * counts as within, an IOException counts as outside, and "/data/../etc/x" resolves to
     * "/etc/x" and is rejected.
     */
    private static boolean isWithin(File base, String path) {
        try {
            String basePath = base.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.equals(basePath) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * If dirs holds "/pub/a/b", asking for "/pub/a" tests the prefix "/pub/a/" and matches, so no
     * existence check is made; "/pub/ab" does not match.
     */
    private boolean alreadyCreated(String dir, Set<String> dirs, boolean useUpload) {
        boolean found = dirs.contains(dir);
        if (!found && !useUpload) {
            // a parent of a directory created earlier exists as well
            java.util.Iterator iterator = dirs.iterator();
            while (iterator.hasNext() && !found)
                found = ((String) iterator.next()).startsWith(dir.endsWith("/") ? dir : dir + "/");
        }
        return found;
    }

    @Override
    public void interrupt() {
        // checkInterrupted is called only for its side effect on the transfer; the Flags it then
        // throws because stopRequested is set is discarded.
        super.interrupt();
        try {
            checkInterrupted();
        } catch (Flags bex) {
        }
    }

    public void connected(FileTransferConnectedEvent ftce) {
    }

    public void disconnected(FileTransferDisconnectedEvent ftce) {
    }

    public void upload(FileTransferUploadEvent ftue) {
        size = ftue.getSize();
        lastModified = ftue.getTime();
    }

    public void download(FileTransferDownloadEvent ftde) {
        size = ftde.getSize();
        lastModified = ftde.getTime();
    }

    public void progress(FileTransferProgressEvent ftpe) {
        // Mode 1 events are reported with the remote path first and others with the local path
        // first; when guardCount is 0 a mode 1 event fires once, otherwise it fires in both forms.
        if (ftpe.getMode() == 1) {
            TransferProgressEvent pe =
                    new TransferProgressEvent(
                            remotePath,
                            localPath,
                            ftpe.getBytes(),
                            ftpe.getTotalBytes(), ftpe.getMode());
            eventSink.fireProgress(pe);
            if (0 == StoppableThread.guardCount)
                return;
        }
        TransferProgressEvent pe =
                new TransferProgressEvent(localPath,
                        remotePath,
                        ftpe.getBytes(), ftpe.getTotalBytes(), ftpe.getMode());
        eventSink.fireProgress(pe);
    }

    public void commandSent(FileTransferCommandEvent fte) {
    }

    public void responseReceived(FileTransferResponseEvent fte) {
    }

    public void deleteDir(FileTransferDeleteDirEvent ftde) {
    }

    public void deleteFile(FileTransferDeleteFileEvent fte) {
    }

    public void renameFile(FileTransferRenameFileEvent ftre) {
    }

    public void createDir(FileTransferCreateDirEvent ftce) {
    }

    public void changeDir(FileTransferChangeDirEvent ftce) {
    }

    public void sslHandshakeCompleted(SslHandshakeEvent ssle) {
    }
}
