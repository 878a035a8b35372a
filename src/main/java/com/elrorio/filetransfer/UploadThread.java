package com.elrorio.filetransfer;

import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Uploads a list of files of a session in a separate thread.
 */
class UploadThread
    
    extends Thread
    
{
    // the session that owns this thread
    final TransferSession owner;
    // the upload session
    private TransferSession session = null;
    // the list of files to upload
    private List<File> files = null;
    // the thread flag to know when thread has finished
    private boolean finished = false;
    // flag to verify uploaded files against their checksum
    private boolean verify = false;
    // upload error
    private Exception error = null;
    // remote file name suffix
    private String remoteSuffix = null;
    // whether an upload failed
    private boolean failed = false;
    private String errorMessage = null;

    /**
     * Constructs a new upload thread with session information.
     * @param owner the session that owns this thread.
     * @param verify whether uploaded files are verified against their checksum.
     * @param session session whose settings are copied.
     * @param remoteSuffix suffix appended to the remote file names during upload.
     * @param file the local directory.
     */
    public UploadThread(TransferSession owner, boolean verify,
        TransferSession session, String remoteSuffix, File file) {
        this.owner = owner;
        this.files = new Vector<File>();
        this.session = new TransferSession(TransferSession.accessKeyOf(session), TransferSession.secretKeyOf(session));
        TransferSession.setListeners(this.session, TransferSession.listenersOf(owner));
        TransferSession.cacheOf(this.session).clear();
        TransferSession.setRemoteDir(this.session, TransferSession.remoteDirOf(session));
        TransferSession.setLocalDir(this.session, file);
        this.verify = verify;
        this.remoteSuffix = remoteSuffix;
        TransferSession.setConfiguration(this.session, TransferSession.configurationOf(session));
        TransferSession.clientOf(this.session).setOwner(owner);
    }

/**
 * Returns the list of files.
 * @return the list of files.
 */
    public List<File> getFiles() {
        return this.files;
    }

/**
 * Returns the failure state of the upload thread.
 * @return the failure state of the upload thread.
 */
    public boolean isFailed() {
        return this.failed;
    }

/**
 * Returns the error message.
 * @return the error message.
 */
    public String getErrorMessage() {
        return this.errorMessage;
    }

/**
 * This method is called when this thread is started
 * @see java.lang.Thread#start()
 */
    public void run() {
        try {
            // for each file in the list of files to upload
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // create relative path
                String rp = files.get(i).getAbsolutePath();
                int locIndex = session.getLocalDir().getParent().length();
                rp = rp.substring(locIndex);
                // if the file is a directory
                if (f.isDirectory()) {
                    // create that directory
                    rp = rp.substring(rp.indexOf(File.separatorChar)+1).replace(File.separator, TransferSession.REMOTE_SEPARATOR);
                    session.makeDirRecursive(rp);
                }
                else {
                    Properties p = TransferSession.parseRemotePath(owner,
                                                          TransferSession.remoteDirOf(owner), rp,
                                                          false);
                    // get bucket
                    String bucket = p.getProperty(TransferSession.BUCKET);
                    // get key
                    String key = p.getProperty(TransferSession.KEY);
                    // create the s3 upload operation
                    com.elrorio.inet.s3.transfer.PutObjectOperation ucl = new com.elrorio.inet.s3.transfer.PutObjectOperation(bucket, key+remoteSuffix, f);
                    ucl.setTransferOptions(session.getTransferOptions());
                    try {
                        // execute transfer operation
                        PutObjectResult result = ucl.execute(TransferSession.clientOf(session));
                         // verify the uploaded file checksum if requested
                        boolean rv = verify;
                        if (rv) {
                            rv = result.getETag().equals(com.elrorio.crypto.FileDigests.hexDigestOf(f, com.elrorio.crypto.Md5Digest.create()));
                            if (!rv) {
                                throw new com.elrorio.filetransfer.FileTransferException(TransferSession.formatMessage(owner, new String[] { strings[2], f.getAbsolutePath(), strings[4]}));
                            }
                        }
                        if (remoteSuffix.length() > 0){
                            TransferSession.clientOf(owner).rename(owner.getBucket(), (key + remoteSuffix), key);                            
                        }
                    }
                    catch (Exception ae) {
                        failed = true;
                        errorMessage = ae.getMessage();
                        // send out error announcements
                        for (FileTransferListener listener : TransferSession.listenersOf(owner)) {
                            if (listener instanceof ErrorListener) {
                                ((ErrorListener)listener).onError(new FileTransferErrorEvent(this, f.getName(), new File(String.format("%s/%s", bucket, key)).getParent().replace("", ""), f.getAbsolutePath(), 1));
                            }
                        }
                        // print upload error
                        ae.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            // save error
            error = e;
            failed = true;
            errorMessage = e.getMessage();
            // print stack trace
            e.printStackTrace();
        }
        finally {
            finished = true;
        }
    }

/**
 * Returns whether the given upload thread has finished.
 * @return whether the upload thread has finished.
 */
    static boolean isFinished(
        UploadThread thread) {
        return thread.finished;
    }

    private static final String[] strings;

    static {
        String[] t = new String[5];
        String[] encoded = { "", "", "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] stringChars = encoded[n].toCharArray();
            for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
                switch(i % 5) {
                    case 0: {
                        stringChars[i] ^= 116;
                        break;
                    }
                    case 1: {
                        stringChars[i] ^= 25;
                        break;
                    }
                    case 2: {
                        stringChars[i] ^= 62;
                        break;
                    }
                    case 3: {
                        stringChars[i] ^= 119;
                        break;
                    }
                    default : stringChars[i] ^= 3;
                }
            }
            t[n] = new String(stringChars).intern();
        }
        strings = t;
    }

}
