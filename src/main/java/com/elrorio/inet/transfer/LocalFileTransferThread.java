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
    private boolean overwrite = false;
    private String localDir = null;
    private File baseDir = null;
    private boolean running = true;
    private boolean cancelled = false;
    private boolean failed = false;
    private String errorMessage = null;
    final FileTransferClient owner;

    public LocalFileTransferThread(final FileTransferClient owner, FileTransferClient sourceSession, Vector files, boolean overwrite, String localDir, File baseDir) {
        super();
        this.owner = owner;
        this.sourceSession = sourceSession;
        this.files = files;
        this.overwrite = overwrite;
        this.localDir = localDir;
        this.baseDir = baseDir;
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
        } catch (Exception exc) {
            return;
        }
    }

    public void cancel() {
        try {
            this.cancelled = true;
            this.targetSession.abort();
        } catch (Exception localException1) {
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
                this.targetSession.setLocalDirectory(this.baseDir);
                String str1 = (String) localEnumeration.nextElement();
                File localFile = new File(str1);
                String str2 = FileUtils.relativePath(new File(this.localDir), localFile);
                if ((str2 != null) && (!str2.equals(""))) {
                    this.targetSession.enterDirectory(str2);
                    this.targetSession.setLocalDirectory(this.targetSession.getOrCreateLocalDirectory(str2));
                }
                try {
                    this.targetSession.downloadFile(localFile.getName());
                    try {
                        File localFile1 = new File(this.targetSession.getLocalDirectory() + "" + localFile.getName());
                        long l = localFile1.length();
                        if ((l > 0) && (this.overwrite) && (this.sourceSession.exists(strings[1]))) {
                            String str3 = this.targetSession.getCurrentDirectory();
                            boolean loop = str3.endsWith("");
                            if (!loop) {
                                loop = str3.endsWith("");
                                if (!loop) {
                                    str3 = str3 + "";
                                }
                            }
                            loop = this.targetSession.verifyChecksum(localFile1, str3 + localFile.getName());
                            if (!loop) {
                                throw new FtpException(strings[0]);
                            }
                        }
                    } catch (FtpException localFtpException2) {
                        if (!this.targetSession.isAborted()) {
                            this.failed = true;
                            this.errorMessage = localFtpException2.getMessage();
                            Vector localVector = FileTransferClient.connectionOf(this.owner).getListeners();
                            Iterator localIterator = localVector.iterator();
                            while (localIterator.hasNext()) {
                                NodeVisitor localObject = (NodeVisitor) localIterator.next();
                                if ((localObject instanceof ProgressListener)) {
                                    ((ProgressListener) localObject).fileTransferFailed(new FileEvent(this, localFile.getName(), this.localDir + "" + str2, this.baseDir + File.separator + str2 + File.separator + localFile.getName(), 1));
                                }
                            }
                            localFtpException2.printStackTrace();
                        }
                    }
                } catch (FtpException localFtpException1) {
                    if (!this.targetSession.isAborted()) {
                        this.failed = true;
                        this.errorMessage = localFtpException1.getMessage();
                        Vector localVector = FileTransferClient.connectionOf(this.owner).getListeners();
                        Iterator localIterator = localVector.iterator();
                        while (localIterator.hasNext()) {
                            NodeVisitor localObject = (NodeVisitor) localIterator.next();
                            if ((localObject instanceof ProgressListener)) {
                                ((ProgressListener) localObject).fileTransferFailed(new FileEvent(this, localFile.getName(), this.localDir + "" + str2, this.baseDir + File.separator + str2 + File.separator + localFile.getName(), 1));
                            }
                        }
                        localFtpException1.printStackTrace();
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
