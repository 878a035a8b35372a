/*
 * Downloads a list of remote files into a local base directory on a worker thread, through a
 * second FileTransferClient session built from the caller's session. The constructor copies the
 * source's settings, log stream and connection state onto the new session. run connects, picks a
 * transfer mode and downloads each file, entering its remote sub-folder and mirroring that folder
 * locally. FtpExceptions from a download or a verification are recorded and sent to the owner's
 * ProgressListener objects while the loop goes on, but any other exception ends the run. cancel,
 * abort and the status getters let other threads control and poll it.
 */
package com.elrorio.inet.transfer;

import com.elrorio.util.FileUtils;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

class LocalFileTransferThread extends Thread {
    private FileTransferClient sourceSession = null;
    private FileTransferClient targetSession = null;
    private Vector files = null;
    private boolean verify = false;
    private String remoteDir = null;
    private File baseDir = null;
    /**
     * Starts true before run begins; run's finally block clears it, and so does cancel straight
     * away.
     */
    private boolean running = true;
    /**
     * Checked at the top of each pass, so a cancel stops the loop before the next file.
     */
    private boolean cancelled = false;
    /**
     * failed and errorMessage hold the latest error that did not come from an abort, and a later
     * success never resets them.
     */
    private boolean failed = false;
    private String errorMessage = null;
    final FileTransferClient owner;

    public LocalFileTransferThread(final FileTransferClient owner, FileTransferClient sourceSession, Vector files, boolean verify, String remoteDir, File baseDir) {
        super();
        this.owner = owner;
        this.sourceSession = sourceSession;
        this.files = files;
        this.verify = verify;
        this.remoteDir = remoteDir;
        this.baseDir = baseDir;
        // The new session starts from the source's host, remote home and password, and the
        // following calls copy the other settings.
        this.targetSession = new FileTransferClient(sourceSession.getHost(), sourceSession.getRemoteHome(), sourceSession.getPassword());
        this.targetSession.setTimeZone(sourceSession.getTimeZone());
        this.targetSession.setPreserveTimestamps(sourceSession.isPreserveTimestamps());
        this.targetSession.setRetryEnabled(sourceSession.isRetryEnabled());
        this.targetSession.setSecureMode(sourceSession.isSecureMode());
        this.targetSession.setPort(sourceSession.getPort());
        this.targetSession.setStrictMode(sourceSession.isLoggedIn());
        this.targetSession.setBufferSize(sourceSession.getBlockSize());
        this.targetSession.setCacheEnabled(sourceSession.isCacheEnabled());
        this.targetSession.setSocketTimeouts(sourceSession.getBufferCount(), sourceSession.getTransferCount());
        this.targetSession.setSkipExisting(sourceSession.isConnectedSession());
        this.targetSession.setTransferListener(sourceSession.getTransferListener());
        this.targetSession.setLocalDirectory(sourceSession.getLocalDirectory());
        this.targetSession.setIdleTimeout(sourceSession.getIdleTimeout());
        this.targetSession.setOverwriteEnabled(sourceSession.isVerbose());
        this.targetSession.setLogStream(sourceSession.getLogStream());
        // Exceptions from this call are ignored, so construction always completes.
        try {
            this.targetSession.removeFile(sourceSession.getServerReply());
        } catch (Exception e) {
        }
        // connectionOf gives each client's FtpClient. The last response here, and the timeouts and
        // timestamp flag below, are copied at that level.
        FileTransferClient.connectionOf(this.targetSession).setLastResponse(sourceSession.getLastResponse());
        FtpClient connection = FileTransferClient.connectionOf(sourceSession);
        this.targetSession.setSocketTimeouts(connection.getTimeout(), connection.getDataTimeout());
        connection = FileTransferClient.connectionOf(sourceSession);
        this.targetSession.setSocketTimeouts(connection.getTimeout(), connection.getDataTimeout());
        connection = FileTransferClient.connectionOf(sourceSession);
        this.targetSession.setTransferListener(sourceSession.getTransferListener());
        this.targetSession.setConnectionLimit(sourceSession.getTimeout());
        this.targetSession.setIgnoreErrors(sourceSession.isRemoteWritable());
        this.targetSession.setCompression(sourceSession.isAutoResume());
        connection = FileTransferClient.connectionOf(this.targetSession);
        connection.setPreserveTimestamps(FileTransferClient.connectionOf(sourceSession).isPreserveTimestamps());
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Aborts the transfer in progress without setting cancelled. If the session then reports
     * itself aborted, the resulting FtpException is not recorded and the loop goes on to the next
     * file.
     */
    public void abort() {
        try {
            this.targetSession.abort();
        } catch (Exception exc) {
            return;
        }
    }

    /**
     * Sets cancelled before aborting, so the loop stops at its next check. running is cleared in
     * finally even though run may still be disconnecting.
     */
    public void cancel() {
        try {
            this.cancelled = true;
            this.targetSession.abort();
        } catch (Exception ex) {
        } finally {
            this.running = false;
        }
    }

    public boolean hasFailed() {
        return this.failed;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * The finally block always disconnects and clears running, including after the early return on
     * cancel.
     */
    @Override
    public void run() {
        try {
            this.targetSession.connect();
            this.running = true;
            // Mode choice follows getEntryCount: 1 sets ASCII, 2 sets binary and 0 calls
            // setDebugEnabled(true). Other values change nothing.
            int transferType = this.targetSession.getEntryCount();
            if (transferType == 1) {
                this.targetSession.setAsciiMode();
            } else {
                transferType = this.targetSession.getEntryCount();
                if (transferType == 2) {
                    this.targetSession.setBinaryMode();
                } else {
                    transferType = this.targetSession.getEntryCount();
                    if (transferType == 0) {
                        this.targetSession.setDebugEnabled(true);
                    }
                }
            }
            Enumeration e = this.files.elements();
            while (e.hasMoreElements()) {
                if (this.cancelled) {
                    return;
                }
                // Each pass resets the session and returns to remoteDir and baseDir, so the
                // previous file's sub-folder does not carry over.
                this.targetSession.resetSession();
                this.targetSession.enterDirectory(this.remoteDir);
                this.targetSession.setLocalDirectory(this.baseDir);
                String name = (String) e.nextElement();
                File f = new File(name);
                // The file's path relative to remoteDir picks its sub-folder. When that path is
                // non-empty, the session enters it remotely and switches its local directory to
                // the matching folder from getOrCreateLocalDirectory.
                String relDir = FileUtils.relativePath(new File(this.remoteDir), f);
                if ((relDir != null) && (!relDir.equals(""))) {
                    this.targetSession.enterDirectory(relDir);
                    this.targetSession.setLocalDirectory(this.targetSession.getOrCreateLocalDirectory(relDir));
                }
                try {
                    // Only the bare file name is requested, so the download depends on the
                    // directory changes above.
                    this.targetSession.downloadFile(f.getName());
                    try {
                        // The downloaded file is found from the session's local directory plus the
                        // name. Its length gates verification, and a missing file has length 0, so
                        // it is never checksummed.
                        File localFile = new File(this.targetSession.getLocalDirectory() + "" + f.getName());
                        long l = localFile.length();
                        // Verification also needs verify to be set and the source session to
                        // report the checked name as existing.
                        if ((l > 0) && (this.verify) && (this.sourceSession.exists(strings[1]))) {
                            // The remote path for the checksum is the current remote directory
                            // joined with the file name.
                            String targetDir = this.targetSession.getCurrentDirectory();
                            boolean check = targetDir.endsWith("");
                            if (!check) {
                                check = targetDir.endsWith("");
                                if (!check) {
                                    targetDir = targetDir + "";
                                }
                            }
                            check = this.targetSession.verifyChecksum(localFile, targetDir + f.getName());
                            if (!check) {
                                // A mismatch is thrown as an FtpException so that it is reported
                                // through the handler directly below.
                                throw new FtpException(strings[0]);
                            }
                        }
                    } catch (FtpException fex) {
                        // This inner handler covers verification failures, while the outer one
                        // covers failed downloads; both send the same event.
                        if (!this.targetSession.isAborted()) {
                            this.failed = true;
                            this.errorMessage = fex.getMessage();
                            // Of the owner's listener list, only ProgressListener entries are
                            // told. The event carries the remote path, remoteDir plus relDir, and
                            // the local path baseDir/relDir/name.
                            Vector listeners = FileTransferClient.connectionOf(this.owner).getListeners();
                            Iterator i = listeners.iterator();
                            while (i.hasNext()) {
                                NodeVisitor listener = (NodeVisitor) i.next();
                                if ((listener instanceof ProgressListener)) {
                                    ((ProgressListener) listener).fileTransferFailed(new FileEvent(this, f.getName(), this.remoteDir + "" + relDir, this.baseDir + File.separator + relDir + File.separator + f.getName(), 1));
                                }
                            }
                            fex.printStackTrace();
                        }
                    }
                } catch (FtpException fex) {
                    // A failed download is ignored while the session reports itself aborted and is
                    // otherwise recorded and reported. In both cases the loop continues with the
                    // next file.
                    if (!this.targetSession.isAborted()) {
                        this.failed = true;
                        this.errorMessage = fex.getMessage();
                        Vector listeners = FileTransferClient.connectionOf(this.owner).getListeners();
                        Iterator i = listeners.iterator();
                        while (i.hasNext()) {
                            NodeVisitor listener = (NodeVisitor) i.next();
                            if ((listener instanceof ProgressListener)) {
                                ((ProgressListener) listener).fileTransferFailed(new FileEvent(this, f.getName(), this.remoteDir + "" + relDir, this.baseDir + File.separator + relDir + File.separator + f.getName(), 1));
                            }
                        }
                        fex.printStackTrace();
                    }
                }
            }
        } catch (Exception exception) {
            if (!this.targetSession.isAborted()) {
                this.failed = true;
                this.errorMessage = exception.getMessage();
            }
        } finally {
            this.targetSession.disconnect();
            this.running = false;
        }
        return;
    }

    private static final String[] strings = {"", ""};
}
