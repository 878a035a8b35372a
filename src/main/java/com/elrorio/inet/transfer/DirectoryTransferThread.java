package com.elrorio.inet.transfer;

import com.elrorio.util.FileUtils;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

class DirectoryTransferThread extends Thread {
    private FileTransferClient sourceSession = null;
    private FileTransferClient targetSession = null;
    private String remoteDir = null;
    private Vector files = null;
    private String localDir = null;
    private boolean running = true;
    private File currentFile = null;
    private File baseDir = null;
    private boolean overwrite = false;
    private boolean cancelled = false;
    private boolean failed = false;
    private String errorMessage = null;
    final FileTransferClient owner;

    public DirectoryTransferThread(final FileTransferClient owner, FileTransferClient sourceSession, String remoteDir, Vector files, String localDir, File baseDir, boolean overwrite) {
        super();
        this.owner = owner;
        this.sourceSession = sourceSession;
        this.remoteDir = remoteDir;
        this.files = files;
        this.localDir = localDir;
        this.baseDir = baseDir;
        this.overwrite = overwrite;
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
        try {
            this.targetSession.removeFile(sourceSession.getServerReply());
        } catch (Exception e) {
        }
        FileTransferClient.connectionOf(this.targetSession).setLastResponse(sourceSession.getLastResponse());
        FtpClient localInetClient = FileTransferClient.connectionOf(sourceSession);
        this.targetSession.setSocketTimeouts(localInetClient.getTimeout(), localInetClient.getDataTimeout());
        localInetClient = FileTransferClient.connectionOf(sourceSession);
        this.targetSession.setSocketTimeouts(localInetClient.getTimeout(), localInetClient.getDataTimeout());
        localInetClient = FileTransferClient.connectionOf(sourceSession);
        this.targetSession.setTransferListener(sourceSession.getTransferListener());
        this.targetSession.setConnectionLimit(sourceSession.getTimeout());
        this.targetSession.setIgnoreErrors(sourceSession.isRemoteWritable());
        this.targetSession.setCompression(sourceSession.isAutoResume());
        localInetClient = FileTransferClient.connectionOf(this.targetSession);
        localInetClient.setPreserveTimestamps(FileTransferClient.connectionOf(sourceSession).isPreserveTimestamps());
    }

    public boolean isRunning() {
        return this.running;
    }

    public void abort() {
        try {
            this.targetSession.abort();
        } catch (Exception localException) {
        }
    }

    public void cancel() {
        try {
            this.cancelled = true;
            this.targetSession.abort();
        } catch (Exception localException) {
        }
    }

    public boolean hasFailed() {
        return this.failed;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public void run() {
        try {
            this.targetSession.connect();
            this.running = true;
            int i1 = this.targetSession.getEntryCount();
            if (i1 == 1) {
                this.targetSession.setAsciiMode();
            } else {
                i1 = this.targetSession.getEntryCount();
                if (i1 == 2) {
                    this.targetSession.setBinaryMode();
                } else {
                    i1 = this.targetSession.getEntryCount();
                    if (i1 == 0) {
                        this.targetSession.setDebugEnabled(true);
                    }
                }
            }
            Enumeration localEnumeration = this.files.elements();
            while (localEnumeration.hasMoreElements()) {
                if (this.cancelled) {
                    return;
                }
                this.targetSession.resetSession();
                this.targetSession.enterDirectory(this.localDir);
                String str1 = (String) localEnumeration.nextElement();
                this.currentFile = new File(str1);
                String str2 = "";
                String str3 = FileUtils.relativePath(this.baseDir, this.currentFile);
                if ((str3 == null) || (str3.equals(""))) {
                    str3 = this.localDir;
                } else {
                    FileTransferClient.createRemoteDirectories(this.targetSession, str3);
                }
                boolean loop = this.currentFile.isFile();
                if (loop) {
                    try {
                        this.targetSession.uploadNamed(this.remoteDir, this.currentFile);
                        long l = this.currentFile.length();
                        if ((l > 0) && (this.overwrite)) {
                            if (this.sourceSession.exists(strings[0])) {
                                str2 = this.targetSession.getCurrentDirectory();
                                loop = str2.endsWith("");
                                if (!loop) {
                                    loop = str2.endsWith("");
                                    if (!loop) {
                                        str2 = str2 + "";
                                    }
                                }
                                loop = this.targetSession.verifyChecksum(this.currentFile, str2 + this.currentFile.getName());
                                if (!loop) {
                                    throw new FtpException(strings[1]);
                                }
                            }
                        }
                    } catch (FtpException localFtpException) {
                        if (!this.targetSession.isAborted()) {
                            this.failed = true;
                            this.errorMessage = localFtpException.getMessage();
                            Vector localVector = FileTransferClient.connectionOf(this.owner).getListeners();
                            Iterator localIterator = localVector.iterator();
                            while (localIterator.hasNext()) {
                                NodeVisitor localObject = (NodeVisitor) localIterator.next();
                                if ((localObject instanceof ProgressListener)) {
                                    ((ProgressListener) localObject).fileTransferFailed(new FileEvent(this, this.currentFile.getName(), this.targetSession.getCurrentDirectory(), this.currentFile.getPath(), 0));
                                }
                            }
                            localFtpException.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception exception) {
        } finally {
            this.targetSession.disconnect();
            this.running = false;
        }
        return;
    }

    private static final String[] strings = {"", ""};
}
