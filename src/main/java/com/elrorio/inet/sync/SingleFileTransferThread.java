/*
 * Uploads a list of local files on its own thread through a session copied from a source session's
 * settings. For each entry, run resets the session to the base remote directory and moves into the
 * subdirectory matching the file's place under localDir. It then uploads the file to remotePath
 * and, when asked, verifies the result. Per-file failures set the failure flag and notify the
 * owner's progress listeners without stopping the loop, while an error outside that handling ends
 * the run. cancel stops the loop before the next file; stopTransfer only aborts the current
 * upload.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FileEvent;
import com.elrorio.inet.transfer.FtpException;
import com.elrorio.inet.transfer.ProgressListener;
import com.elrorio.util.FileUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

class SingleFileTransferThread extends Thread {

    private RemoteSession sourceSession = null;
    private RemoteSession session = null;
    private String remotePath = null;
    private Vector files = null;

    private String remoteDir = null;
    private boolean running = true;
    /**
     * Entry being processed; it also supplies the name and local path for failure events.
     */
    private File currentFile = null;
    private File localDir = null;
    private boolean verify = false;
    /**
     * Set by cancel and read before each entry, ending the loop without starting another upload.
     */
    private boolean abortRequested = false;
    private boolean failed = false;
    private String errorMessage = null;

    /**
     * Source of the listener list for failure events.
     */
    final RemoteSession owner;

    public SingleFileTransferThread(RemoteSession owner, RemoteSession sourceSession,
                                    String remotePath, Vector files, String remoteDir,
                                    File localDir, boolean verify) {
        this.owner = owner;
        this.sourceSession = sourceSession;
        this.remotePath = remotePath;
        this.files = files;
        this.remoteDir = remoteDir;
        this.localDir = localDir;
        this.verify = verify;
        // The transfer runs on its own session with the source session's settings
        session = new RemoteSession(sourceSession.getHostname(), sourceSession.getUsername(),
            sourceSession.getPassword());
        session.setDebugStream(sourceSession.getDebugStream());
        session.setPort(sourceSession.getPort());
        session.setTimeout(sourceSession.getTimeout());
        session.setRemoteDir(sourceSession.getRemoteDir());
        session.setAutoMode(sourceSession.isAutoMode());
        session.setPassive(sourceSession.isPassive());
        session.setBufferSize(sourceSession.getBufferSize());
        session.setEncoding(sourceSession.getEncoding());
        session.setProxy(sourceSession.getProxyHost(), sourceSession.getProxyPort());
        session.setProxyType(sourceSession.getProxyType());
        session.setPreserveTimestamps(sourceSession.isPreserveTimestamps());
        session.setLocalDir(sourceSession.getLocalDir());
        session.setDirListCommand(sourceSession.getDirListCommand());
        session.setAccount(sourceSession.getAccount());
        session.setProxyAuthentication(sourceSession.getProxyUsername(), sourceSession.getProxyPassword());
        session.setFirewall(sourceSession.getFirewallHost(), sourceSession.getFirewallPort());
        session.setSocketFactory(sourceSession.getSocketFactory());
        session.setCompression(sourceSession.isCompression());
        session.setListingParser(sourceSession.getListingParser());
    }

    public boolean isRunning() {
        return running;
    }

    public void stopTransfer() {
        try {
            session.abortTransfer();
        } catch (Exception ex) {
        }
    }

    public void cancel() {
        try {
            abortRequested = true;
            session.abortTransfer();
        } catch (Exception ex) {
        }
    }

    public boolean hasFailed() {
        return failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void run() {
        try {
            session.connect();
            // Mode 1 selects ASCII, 2 binary and 0 automatic; any other value leaves the copied
            // setting unchanged.
            if (session.getTransferMode() == 1) {
                session.setAsciiMode();
            } else if (session.getTransferMode() == 2) {
                session.setBinaryMode();
            } else if (session.getTransferMode() == 0) {
                session.setAutoMode(true);
            }
            running = true;

            Enumeration e = files.elements();
            while (e.hasMoreElements()) {
                if (abortRequested) {
                    break;
                }
                session.resetState();
                // Only the remote directory is reset per entry. The local directory keeps the
                // value copied from the source session.
                session.setRemoteDir(remoteDir);

                String name = (String)e.nextElement();
                currentFile = new File(name);
                String remoteFile = "";
                // The relative path is taken against localDir, and a non-empty result is handed to
                // RemoteSession.changeRemoteDir for this session before uploading.
                String relativePath = FileUtils.relativePath(localDir, currentFile);
                if (relativePath != null && !relativePath.equals("")) {
                    RemoteSession.changeRemoteDir(session, relativePath);
                }
                try {
                    // Entries that are not regular files, such as directories or paths that no
                    // longer exist, are skipped with no event.
                    if (currentFile.isFile()) {
                        session.upload(remotePath, currentFile);

                        // Only a non-empty local file is considered for verification. With verify
                        // off, continue skips to the next entry; with the feature disabled on the
                        // source session, the upload is accepted unchecked.
                        if (currentFile.length() > 0) {
                            boolean canVerify = verify;
                                if (!canVerify) {
                                    continue;
                                }
                            canVerify = sourceSession.isFeatureEnabled(strings[1]);
                            if (canVerify) {
                                String targetDir = session.getWorkingDir();
                                if (!targetDir.endsWith("")) {
                                    if (!targetDir.endsWith("")) {
                                        targetDir += "";
                                    }
                                }
                                // The remote name is formed from the session's working directory
                                // after the upload plus the local file's name.
                                boolean r = session.verifyFile(currentFile, targetDir + currentFile.getName());

                                if (!r) {
                                    // Thrown so a failed comparison goes through the same failure
                                    // handling as an upload error.
                                    throw new FtpException(strings[0]);
                                }
                            }
                        }
                    }

                } catch (FtpException fex) {
                    // Aborts from stopTransfer or cancel are skipped without setting the failure
                    // flag or notifying listeners.
                    if (session.isAborted()) {
                        continue;
                    }

                    failed = true;
                    errorMessage = fex.getMessage();

                    // Each ProgressListener receives an event naming the file, the session's
                    // current working directory and the full local path, with code 0.
                    Iterator i = RemoteSession.getListeners(owner).iterator();
                    while (i.hasNext()) {
                        Object o = i.next();
                        if (o instanceof ProgressListener) {
                            ( (ProgressListener)o).fileTransferFailed(
                                new FileEvent(this, currentFile.getName(),
                                              session.getWorkingDir(), currentFile.getPath(),
                                              0));
                        }
                    }

                    fex.printStackTrace();
                }
            } // while
        } catch (Exception ex) {
            // Reached when connecting or setting the mode fails, or on a non-FtpException during
            // the loop; the remaining entries are not processed.
            failed = true;
            errorMessage = ex.getMessage();
        } finally {
            // Disconnect runs whether the loop ends normally, by break or by exception. running is
            // then cleared so isRunning reports completion.
            session.disconnect();
            running = false;
        }

    }

    private static final String[] strings;

    static {
        // Each entry is built by XORing every character with keys[i % 5], so characters at index 0
        // and 5 share the first key.
        int[] keys = {40, 21, 96, 10, 26};
        String[] strs0 = new String[2];
        char[] buf0 = "".toCharArray();
        int len = buf0.length;
        char[] ptr = buf0;
        for (int i = 0; len > i; i++) {
            ptr[i] = (char) (ptr[i] ^ keys[i % 5]);
        }
        strs0[0] = new String(buf0).intern();
        char[] buf1 = "".toCharArray();
        len = buf1.length;
        ptr = buf1;
        for (int i = 0; len > i; i++) {
            ptr[i] = (char) (ptr[i] ^ keys[i % 5]);
        }
        strs0[1] = new String(buf1).intern();
        strings = strs0;

    }
}
