/*
 * Downloads a list of remote files on its own thread through a session built from a source
 * session's settings. run connects and sets the transfer mode. Then, for each file, it resets the
 * session, points it at the file's directory, downloads the file and optionally verifies it. A
 * per-file failure is recorded and reported to the owner's progress listeners while the loop
 * continues. cancel ends the loop before the next file. Callers poll isRunning, hasFailed and
 * getErrorMessage.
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

class MultiFileTransferThread extends Thread {

  private RemoteSession sourceSession = null;
  private RemoteSession session = null;
  private Vector files = null;

  private boolean verify = false;
  private String remoteDir = null;
  private File localDir = null;

  private boolean running = true;
  /**
   * Set by cancel and checked at the top of each iteration, so the file in progress is aborted and
   * no further file is started.
   */
  private boolean abortRequested = false;
  private boolean failed = false;
  private String errorMessage = null;

  public MultiFileTransferThread(RemoteSession owner, RemoteSession sourceSession,
                                 Vector files, boolean verify, String remoteDir,
                                 File localDir) {
    this.owner = owner;
    this.sourceSession = sourceSession;
    this.files = files;
    this.verify = verify;
    this.remoteDir = remoteDir;
    this.localDir = localDir;
    // The transfer runs on its own session with the source session's settings
    session = new RemoteSession(sourceSession.getHostname(), sourceSession.getUsername(),
        sourceSession.getPassword());
    session.setPort(sourceSession.getPort());
    session.setTimeout(sourceSession.getTimeout());
    session.setDebugStream(sourceSession.getDebugStream());
    session.setEncoding(sourceSession.getEncoding());
    session.setRemoteDir(sourceSession.getRemoteDir());
    session.setAutoMode(sourceSession.isAutoMode());
    session.setPassive(sourceSession.isPassive());
    session.setBufferSize(sourceSession.getBufferSize());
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

  /**
   * Used only to look up listeners when a file fails.
   */
  final RemoteSession owner;

  public boolean isRunning() {
    return running;
  }

  /**
   * Aborts just the current transfer. run sees the aborted session, skips that file without
   * recording a failure and goes on with the next one.
   */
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
        // Both directories are restored to the base ones for every file, so a subdirectory chosen
        // for the previous file does not carry over.
        session.resetState();
        session.setRemoteDir(remoteDir);
        session.setLocalDir(localDir);

        String name = (String)e.nextElement();
        File f = new File(name);

        // When the file's path relative to remoteDir is non-empty, the remote directory becomes
        // that path and the session resolves the matching local directory from it.
        String relDir = FileUtils.relativePath(new File(remoteDir), f);
        if (relDir != null && !relDir.equals("")) {
          session.setRemoteDir(relDir);
          session.setLocalDir(session.resolveLocalDir(relDir));
        }
        try {
          session.download(f.getName());
          File localFile = new File(session.getLocalDir() + "" + f.getName());

          // Verification needs three things: a non-empty local file, the verify flag, and the
          // feature enabled on the source session. Without any of these the file counts as done.
          if (localFile.length() > 0) {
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
              boolean r = session.verifyFile(localFile, targetDir + f.getName());

              if (!r) {
                // A failed comparison is thrown so it takes the same failure path as a download
                // error.
                throw new FtpException(strings[0]);
              }
            }
          }

        } catch (FtpException fex) {
          // Aborts caused by stopTransfer or cancel are not treated as failures, and no listener
          // is told.
          if (session.isAborted()) {
            continue;
          }

          // Only the latest error message is kept, and the remaining files are still tried.
          failed = true;
          errorMessage = fex.getMessage();

          Iterator i = RemoteSession.getListeners(owner).iterator();
          while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof ProgressListener) {
              ( (ProgressListener)o).fileTransferFailed(
                  new FileEvent(this, f.getName(), remoteDir + "" + relDir,
                                localDir + File.separator + relDir + File.separator +
                                f.getName(), 1));
            }
          }
          fex.printStackTrace();
        }

      } // while
    } catch (Exception ex) {
      // Reached when connecting or setting the mode fails, or on a non-FtpException inside the
      // loop; the remaining files are skipped.
      failed = true;
      errorMessage = ex.getMessage();
    } finally {
      // Runs however the loop ends. running is cleared after disconnect, so isRunning then reports
      // that the thread has finished.
      session.disconnect();
      running = false;
    }

  }

  private static final String[] strings;

  static {
    int[] keys = {124, 47, 92, 8, 20};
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
