/*
 * Uploads a list of local files to a remote directory on a worker thread, through a second
 * FileTransferClient session built as a copy of the caller's session. The constructor copies the
 * source session's settings and connection state onto the new session. run then connects, picks a
 * transfer mode and uploads each file in turn, recreating its folder path below the base directory
 * on the server. FtpExceptions for a single file are recorded and sent to the owner's
 * ProgressListener objects while the loop goes on, but any other exception ends the run. cancel,
 * abort and the status getters let other threads control and poll it.
 */
package com.elrorio.inet.transfer;

import com.elrorio.util.FileUtils;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

class DirectoryTransferThread extends Thread {
    private FileTransferClient sourceSession = null;
    private FileTransferClient targetSession = null;
    private String suffix = null;
    private Vector files = null;
    private String remoteDir = null;
    /**
     * Starts true, so isRunning reports true even before the thread is started; only run's finally
     * block sets it false.
     */
    private boolean running = true;
    /**
     * Holds the file of the current loop pass, which the upload, the checksum path and the failure
     * event are all built from.
     */
    private File currentFile = null;
    private File baseDir = null;
    private boolean verify = false;
    /**
     * Set by cancel and checked at the top of each loop pass, so cancelling takes effect before
     * the next file rather than in the middle of one.
     */
    private boolean cancelled = false;
    /**
     * failed and errorMessage keep the most recent error that did not come from an abort; a later
     * successful file does not clear them.
     */
    private boolean failed = false;
    private String errorMessage = null;
    /**
     * The owner's connection supplies the listener list that is notified when a file fails.
     */
    final FileTransferClient owner;

    public DirectoryTransferThread(final FileTransferClient owner, FileTransferClient sourceSession, String suffix, Vector files, String remoteDir, File baseDir, boolean verify) {
        super();
        this.owner = owner;
        this.sourceSession = sourceSession;
        this.suffix = suffix;
        this.files = files;
        this.remoteDir = remoteDir;
        this.baseDir = baseDir;
        this.verify = verify;
        // The new session starts from the source's host, remote home and password, and the calls
        // below copy the remaining settings one by one.
        this.targetSession = new FileTransferClient(sourceSession.getHost(), sourceSession.getRemoteHome(), sourceSession.getPassword());
        this.targetSession.setTimeZone(sourceSession.getTimeZone());
        this.targetSession.setRetryEnabled(sourceSession.isRetryEnabled());
        this.targetSession.setPreserveTimestamps(sourceSession.isPreserveTimestamps());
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
        // Any exception from this call is swallowed, so construction always completes.
        try {
            this.targetSession.removeFile(sourceSession.getServerReply());
        } catch (Exception e) {
        }
        // connectionOf returns a client's FtpClient; here the source's last response is copied
        // onto the target's connection.
        FileTransferClient.connectionOf(this.targetSession).setLastResponse(sourceSession.getLastResponse());
        FtpClient connection = FileTransferClient.connectionOf(sourceSession);
        // Control and data timeouts are read from the source's FtpClient rather than from the
        // client object.
        this.targetSession.setSocketTimeouts(connection.getTimeout(), connection.getDataTimeout());
        connection = FileTransferClient.connectionOf(sourceSession);
        this.targetSession.setSocketTimeouts(connection.getTimeout(), connection.getDataTimeout());
        connection = FileTransferClient.connectionOf(sourceSession);
        this.targetSession.setTransferListener(sourceSession.getTransferListener());
        this.targetSession.setConnectionLimit(sourceSession.getTimeout());
        this.targetSession.setIgnoreErrors(sourceSession.isRemoteWritable());
        this.targetSession.setCompression(sourceSession.isAutoResume());
        connection = FileTransferClient.connectionOf(this.targetSession);
        // The connection-level timestamp flag is copied separately from the client-level one set
        // earlier.
        connection.setPreserveTimestamps(FileTransferClient.connectionOf(sourceSession).isPreserveTimestamps());
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Aborts the transfer in progress without setting cancelled. If the abort surfaces as an
     * FtpException while the session reports itself aborted, no error is recorded and run moves on
     * to the next file. Exceptions from abort are ignored.
     */
    public void abort() {
        try {
            this.targetSession.abort();
        } catch (Exception ex) {
        }
    }

    /**
     * The flag is set before aborting, so once the current upload returns the loop sees it and
     * stops. Exceptions from abort are ignored.
     */
    public void cancel() {
        try {
            this.cancelled = true;
            this.targetSession.abort();
        } catch (Exception ex) {
        }
    }

    public boolean hasFailed() {
        return this.failed;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Any exception outside the per-file FtpException handler ends the whole run. The finally
     * block always disconnects and clears running, also after the early return on cancel.
     */
    @Override
    public void run() {
        try {
            this.targetSession.connect();
            this.running = true;
            // getEntryCount selects the mode: 1 sets ASCII, 2 sets binary and 0 calls
            // setDebugEnabled(true). Any other value leaves the session's mode unchanged.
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
                // Each pass starts from a reset session in remoteDir, so every file's relative
                // path is resolved from the same place.
                this.targetSession.resetSession();
                this.targetSession.enterDirectory(this.remoteDir);
                String name = (String) e.nextElement();
                this.currentFile = new File(name);
                String targetDir = "";
                // When the file's path relative to baseDir is non-empty, createRemoteDirectories
                // recreates it on the server. A null or empty result creates no folders.
                String relDir = FileUtils.relativePath(this.baseDir, this.currentFile);
                if ((relDir == null) || (relDir.equals(""))) {
                    relDir = this.remoteDir;
                } else {
                    FileTransferClient.createRemoteDirectories(this.targetSession, relDir);
                }
                // Only regular files are uploaded; directories and missing entries are skipped,
                // although they still cost a reset and a directory change.
                boolean check = this.currentFile.isFile();
                if (check) {
                    try {
                        this.targetSession.uploadNamed(this.suffix, this.currentFile);
                        long l = this.currentFile.length();
                        // Verification runs only for files longer than zero bytes, when verify is
                        // set and the source session reports the checked name as existing. A
                        // 0-byte file, for example, is uploaded but never checksummed.
                        if ((l > 0) && (this.verify)) {
                            if (this.sourceSession.exists(strings[0])) {
                                // The remote path used for the checksum is the target session's
                                // current directory joined with the local file name.
                                targetDir = this.targetSession.getCurrentDirectory();
                                check = targetDir.endsWith("");
                                if (!check) {
                                    check = targetDir.endsWith("");
                                    if (!check) {
                                        targetDir = targetDir + "";
                                    }
                                }
                                check = this.targetSession.verifyChecksum(this.currentFile, targetDir + this.currentFile.getName());
                                if (!check) {
                                    // A checksum mismatch is thrown as an FtpException, so it
                                    // takes the same failure path as a failed upload.
                                    throw new FtpException(strings[1]);
                                }
                            }
                        }
                    } catch (FtpException fex) {
                        // Errors that follow abort or cancel are not recorded, because the session
                        // then reports itself aborted.
                        if (!this.targetSession.isAborted()) {
                            this.failed = true;
                            this.errorMessage = fex.getMessage();
                            // Of the owner's listener list, only ProgressListener entries get
                            // fileTransferFailed, with an event naming the file, the current
                            // remote directory and the local path.
                            Vector listeners = FileTransferClient.connectionOf(this.owner).getListeners();
                            Iterator i = listeners.iterator();
                            while (i.hasNext()) {
                                NodeVisitor listener = (NodeVisitor) i.next();
                                if ((listener instanceof ProgressListener)) {
                                    ((ProgressListener) listener).fileTransferFailed(new FileEvent(this, this.currentFile.getName(), this.targetSession.getCurrentDirectory(), this.currentFile.getPath(), 0));
                                }
                            }
                            fex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            if (!this.targetSession.isAborted()) {
                this.failed = true;
                this.errorMessage = exception.getMessage();
            }
        } finally {
            // Runs whether the loop ended normally, through cancel or on an error.
            this.targetSession.disconnect();
            this.running = false;
        }
        return;
    }

    private static final String[] strings = {"", ""};
}
