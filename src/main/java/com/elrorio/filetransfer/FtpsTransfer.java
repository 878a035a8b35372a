/*
 * Adapts an FtpsClient to the FileTransfer interface: most public methods forward to the single
 * client held in transferClient and turn its FtpException into a FileTransferException, usually
 * keeping the message and the server reply code. Construction builds the client, copies the
 * listener set, points the client at a local directory and registers two adapters that route
 * client events back to this instance. connect or connectWithSecurity should run before directory
 * listings, because they record whether the server reports the feature named by strings[1], and
 * that flag decides whether listings use getMlsdListing. Listings are turned into RemoteFile
 * vectors by toFileEntries, which parses dates with whatever header reader the client holds at
 * that moment. Some uploads and downloads also report failures to listeners that implement
 * ErrorListener before rethrowing.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.sync.ClientListener;
import com.elrorio.inet.sync.FtpsClient;
import com.elrorio.inet.transfer.FileInfo;
import com.elrorio.inet.transfer.FtpException;
import com.elrorio.inet.transfer.HeaderReader;
import com.elrorio.inet.transfer.ListingParser;
import com.elrorio.util.Preconditions;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

public class FtpsTransfer
        implements FileTransfer {

    /**
     * The one client that every operation goes through; it is created in the main constructor and
     * never replaced, so settings made through the setters stay on it for the life of this object.
     */
    protected final FtpsClient transferClient;
    /**
     * Copy-on-write set, so fireEvent and fireFailureEvent iterate over a snapshot and listeners
     * added or removed during an event do not disturb the loop; duplicates collapse because it is
     * a set.
     */
    protected final Set<FileTransferListener> listeners;

    /**
     * Set only by connect and connectWithSecurity; it stays false until one of them succeeds, so
     * listings made before connecting take the non-MLSD path.
     */
    protected boolean mlsdSupported;
    /**
     * Set to true by the main constructor; only getDirListing() reads it, and clearing it through
     * setInitialized makes that method skip the MLSD listing even when the server supports it.
     */
    protected boolean initialized;
    /**
     * When true, getDirListing() asks the client for getFallbackListing(strings[2]) instead of
     * getDirListing(); it only matters when the MLSD path is not taken.
     */
    protected boolean nameListingFallback;

    /**
     * Uses port 21 and reaches the main constructor through the int-port overload, so the local
     * directory becomes new File("") and no listeners are registered.
     */
    public FtpsTransfer(String serverName, String username, String password) {
        this(serverName, username, password, 21);
    }

    /**
     * Blank host and credentials; they must be filled in with setHostname, setUsername and
     * setPassword before connecting, since the client keeps whatever this passes.
     */
    public FtpsTransfer() {
        this("", "", "");
    }

    /**
     * The cast unboxes serverPort, so a null Integer throws NullPointerException here before any
     * client is built.
     */
    public FtpsTransfer(String serverName, String username, String password, Integer serverPort) {
        this(serverName, username, password, (int)serverPort);
    }
    
    /**
     * Main constructor; every other constructor ends here, so this is the only place the client
     * and listener set are created.
     */
    public FtpsTransfer(String serverName, int portNumber,
            String accountName, String accountPass, File localDir,
            Set<FileTransferListener> listeners) {

        transferClient = new FtpsClient(serverName, accountName, accountPass, portNumber);
        // The listener collection is copied rather than kept, so later changes to the caller's set
        // do not reach this instance; a null collection makes the CopyOnWriteArraySet constructor
        // throw NullPointerException.
        this.listeners = new CopyOnWriteArraySet<FileTransferListener>(listeners);

        this.initialized = true;
        transferClient.setLocalDir(localDir);

        // Both adapters receive this instance, so client events and progress reach the listener
        // set through it; they are registered once, which is why copy() builds a fresh object
        // instead of sharing the client.
        transferClient.addEventListener(new FtpsEventAdapter(this));
        transferClient.addProgressListener(new FtpsProgressAdapter(this));
    }

    /**
     * Delegates with new File("") as local directory and an empty listener set; the empty set is
     * copied, so addFileTransferListener still works afterwards.
     */
    public FtpsTransfer(String serverName, String username, String password, int portNumber) {
        this(serverName, portNumber, username, password, new File(""), Collections.<FileTransferListener>emptySet());
    }

    /**
     * Same as the int-port form but with port 21 fixed and the caller's local directory.
     */
    public FtpsTransfer(String serverName, String username, String password, File localDir) {
        this(serverName, 21, username, password, localDir, Collections.<FileTransferListener>emptySet());
    }

    public void setClientListener(ClientListener clientListener) {
        transferClient.setClientListener(clientListener);
    }

    /**
     * Connects without the security variant, then asks the server whether it supports the feature
     * in strings[1] and caches the answer in mlsdSupported; if either call fails the flag keeps
     * its previous value.
     */
    public void connect()
            throws FileTransferException {
        try {
            transferClient.connect();
            mlsdSupported = transferClient.isFeatureSupported(strings[1]);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Same sequence as connect, but the client chooses implicit or explicit security from
     * isImplicit before the feature check is cached.
     */
    public void connectWithSecurity(boolean isImplicit)
            throws FileTransferException {
        try {
            transferClient.connectWithSecurity(isImplicit);
            mlsdSupported = transferClient.isFeatureSupported(strings[1]);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

	public void setPreserveFileUploadTimestamp(boolean preserveTimestamp) {
		transferClient.setPreserveFileUploadTimestamp(preserveTimestamp);
	}
   	
   	public void setPreserveFileDownloadTimestamp(boolean preserveTimestamp) {
		transferClient.setPreserveFileDownloadTimestamp(preserveTimestamp);
	}
   	
   	public void setTimeZone(TimeZone timeZone){
   		transferClient.setTimeZone(timeZone);
   	}

    public void login()
            throws FileTransferException {
        try {
            transferClient.login();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void setSecureDataEnabled(boolean secureData) {
        transferClient.setSecureDataEnabled(secureData);
    }

    public void logout()
            throws FileTransferException {
        try {
            transferClient.logout();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Unlike most wrappers this catches any Exception and keeps it only as the cause, so no reply
     * code is carried over.
     */
    public void setWorkingDirectory(String remoteDir)
            throws FileTransferException {
        try {
            transferClient.setWorkingDirectory(remoteDir);
        } catch (Exception e) {
            throw new FileTransferException(e);
        }
    }

    public void changeFileAttributes(String file, String modes)
            throws FileTransferException {
        try {
            transferClient.changeFileAttributes(file, modes);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void deleteDir(String dir)
            throws FileTransferException {
        try {
            transferClient.deleteDir(dir);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void deleteDir(String dir, boolean recursive)
            throws FileTransferException {
        try {
            transferClient.deleteDir(dir, recursive);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

	/**
	 * Probes the file by asking for its timestamp; any exception, whether the file is missing or
	 * the connection failed, yields false, so a false result does not prove the file is absent.
	 */
	@Override
	public boolean exists(String file) throws FileTransferException {
		try {
			getFileTimestamp(file);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
    
    public void deleteFile(String fileName)
            throws FileTransferException {
        try {
            transferClient.deleteFile(fileName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Catches any Exception, not only FtpException, and passes message and cause on, so no reply
     * code is kept.
     */
    public void disconnect()
            throws FileTransferException {
        try {
            transferClient.disconnect();
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    public void download(OutputStream stream, String remoteFile)
            throws FileTransferException {
        try {
            transferClient.download(stream, remoteFile);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Reads the remote directory first so a failure report can name it; if getDir itself fails,
     * curDirName stays null and the event carries null for the directory.
     */
    public File download(String fileName)
            throws FileTransferException {
        String curDirName = null;
        try {
            curDirName = transferClient.getDir();
            return transferClient.download(fileName);
        } catch (FtpException e) {
            // The local path in the event is built as localDir + separator + fileName, e.g. a
            // local dir "/tmp" and "a.txt" give "/tmp/a.txt"; download paths pass 1 as the last
            // argument while upload paths pass 0.
            try {
                fireFailureEvent(new FileTransferErrorEvent(this, fileName,
                        curDirName, transferClient.getLocalDir() + File.separator
                        + fileName,
                        1));
            } catch (Exception ignored) {
                // eat
            }
            // Reached whether or not the listeners succeeded, because anything they throw is
            // swallowed just above, so callers always see the original error.
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public File download(String remoteFile, String localFile)
            throws FileTransferException {
        try {
            return transferClient.download(remoteFile, localFile);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void downloadDir(String fileName)
            throws FileTransferException {
        try {
            transferClient.downloadDir(fileName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void downloadDir(String remoteDir, int nDepth,
            boolean resume)
            throws FileTransferException {
        try {
            transferClient.downloadDir(remoteDir, nDepth, resume);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public boolean getDebug() {
        return transferClient.getDebug();
    }

    public PrintStream getDebugStream() {
        return transferClient.getDebugStream();
    }

    public String getDir()
            throws FileTransferException {
        try {
            return transferClient.getDir();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Chooses one of three listing sources: MLSD when supported and initialized, otherwise the
     * plain listing, or the fallback listing when nameListingFallback is set; all three are
     * converted by toFileEntries.
     */
    public Enumeration getDirListing()
            throws FileTransferException {
        try {
            Enumeration dirListing = null;
            HeaderReader reader = null;
            if (mlsdSupported && initialized) {
                dirListing = transferClient.getMlsdListing("");
                reader = transferClient.getHeaderReader();
                // The previous reader is saved and a ListingParser swapped in after the MLSD call,
                // so toFileEntries, which asks the client for its current reader, parses dates
                // from MLSD entries with it.
                transferClient.setHeaderReader(new ListingParser());
            } else {
                if (!nameListingFallback) {
                    dirListing = transferClient.getDirListing();
                } else {
                    dirListing = transferClient.getFallbackListing(strings[2]);
                }
            }
            Vector files = toFileEntries(dirListing);
            // A reader was saved only on the MLSD branch, so the plain and fallback paths leave
            // the client's reader unchanged.
            if (reader != null) {
                transferClient.setHeaderReader(reader);
            }
            return files.elements();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Unlike the no-argument form this ignores initialized and nameListingFallback: it uses MLSD
     * whenever supported and otherwise the plain listing of remoteDir.
     */
    public Enumeration getDirListing(String remoteDir)
            throws FileTransferException {
        try {
            Enumeration listing = null;
            HeaderReader reader = null;
            if (mlsdSupported) {
                // The same reader swap as getDirListing(), so MLSD dates are parsed by a
                // ListingParser and the earlier reader is put back afterwards.
                listing = transferClient.getMlsdListing("", remoteDir);
                reader = transferClient.getHeaderReader();
                transferClient.setHeaderReader(new ListingParser());
            } else {
                listing = transferClient.getDirListing(remoteDir);
            }
            Vector files = toFileEntries(listing);
            if (reader != null) {
                transferClient.setHeaderReader(reader);
            }
            return files.elements();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public String getDirListingAsString()
            throws FileTransferException {
        try {
            return transferClient.getDirListingAsString();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public String getDirListingAsString(String dirName)
            throws FileTransferException {
        try {
            return transferClient.getDirListingAsString(dirName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public long getFilesize(String fileName)
            throws FileTransferException {
        try {
            return transferClient.getFilesize(fileName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public Date getFileTimestamp(String remoteFile)
            throws FileTransferException {
        try {
            return transferClient.getFileTimestamp(remoteFile);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }
    
    public void setFileTimestamp(String remoteFile, Date timestamp)
            throws FileTransferException {
    	try {
    		transferClient.setFileTimestamp(remoteFile, timestamp);
    	} catch (FtpException e) {
    		throw new FileTransferException(e.getMessage(), e.getReplyCode());
    	}
    }    

    public void setFileModificationTime(String remoteFile, Date timestamp)
            throws FileTransferException {
        try {
            transferClient.setFileModificationTime(remoteFile, timestamp);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Never compares anything; every call throws a FileTransferException whose message is
     * strings[0].
     */
    public boolean sameChecksum(File localFile, String remoteFile)
            throws FileTransferException {
        throw new FileTransferException(strings[0]);
    }

    public String getHostname() {
        return transferClient.getHostname();
    }

    public File getLocalDir() {
        return transferClient.getLocalDir();
    }

    public Enumeration getLocalDirListing() {
        return transferClient.getLocalDirListing();
    }

    public int getMode() {
        return transferClient.getMode();
    }

    public Enumeration getNameListing()
            throws FileTransferException {
        try {
            return transferClient.getNameListing();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public Enumeration getNameListing(String remoteDir)
            throws FileTransferException {
        try {
            return transferClient.getNameListing(remoteDir);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public boolean getPassive() {
        return transferClient.getPassive();
    }

    public String getPassword() {
        return transferClient.getPassword();
    }

    public int getPort() {
        return transferClient.getPort();
    }

    public long getTimeout() {
        return transferClient.getTimeout();
    }

    public String getUsername() {
        return transferClient.getUsername();
    }

    public void interrupt() {
        transferClient.interrupt();
    }

    public boolean interrupted() {
        return transferClient.interrupted();
    }

    public boolean isConnected() {
        return transferClient.isConnected();
    }

    public void makeDir(String newDir)
            throws FileTransferException {
        try {
            transferClient.makeDir(newDir);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void makeDirRecursive(String newDir)
            throws FileTransferException {
        try {
            transferClient.makeDirRecursive(newDir);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void mdelete(String fileWC)
            throws FileTransferException {
        try {
            transferClient.mdelete(fileWC);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public File makeLocalDir(String dirName) {
        return transferClient.makeLocalDir(dirName);
    }

    public void mdownload(Enumeration files)
            throws FileTransferException {
        try {
            transferClient.mdownload(files);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void mdownload(String fileWC)
            throws FileTransferException {
        try {
            transferClient.mdownload(fileWC);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void mupload(Enumeration files)
            throws FileTransferException {
        try {
            transferClient.mupload(files);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void mupload(String fileWC)
            throws FileTransferException {
        try {
            transferClient.mupload(fileWC);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void renameFile(String oldName, String newName)
            throws FileTransferException {
        try {
            transferClient.renameFile(oldName, newName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void reset() {
        transferClient.reset();
    }

    /**
     * Follows the same failure-reporting pattern as download(String), except listener calls are
     * not wrapped, so an exception thrown by a listener propagates in place of the
     * FileTransferException.
     */
    public void resumeDownload(String fileName, long resumeOffset)
            throws FileTransferException {
        String curDirName = null;
        try {
            curDirName = transferClient.getDir();
            transferClient.resumeDownload(fileName, resumeOffset);
        } catch (FtpException e) {
            fireFailureEvent(new FileTransferErrorEvent(this, fileName,
                    curDirName, transferClient.getLocalDir() + File.separator
                    + fileName,
                    1));
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void resumeDownload(String remoteFile, String localFile,
            long offset)
            throws FileTransferException {
        try {
            transferClient.resumeDownload(remoteFile, localFile, offset);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void resumeUpload(File localFile, long offset)
            throws FileTransferException {
        try {
            transferClient.resumeUpload(localFile, offset);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void resumeUpload(String fileName, long resumeOffset)
            throws FileTransferException {
        try {
            transferClient.resumeUpload(fileName, resumeOffset);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void setAscii()
            throws FileTransferException {
        try {
            transferClient.setAscii();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Keeps the FtpException as cause rather than its reply code.
     */
    public void setAuto(boolean automode)
            throws FileTransferException {
        try {
            transferClient.setAuto(automode);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    public void setBinary()
            throws FileTransferException {
        try {
            transferClient.setBinary();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void setDebug(boolean debug) {
        transferClient.setDebug(debug);
    }

    public void setDebugStream(PrintStream debugStream) {
        transferClient.setDebugStream(debugStream);
    }

    public void setDir(String remoteDir)
            throws FileTransferException {
        try {
            transferClient.setDir(remoteDir);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void setDirUp()
            throws FileTransferException {
        try {
            transferClient.setDirUp();
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void setEpsvEnabled(boolean epsvEnabled) {
        transferClient.setEpsvEnabled(epsvEnabled);
    }

    public boolean isStrictPassive() {
        return transferClient.isStrictPassive();
    }

    public void setHostname(String host) {
        transferClient.setHostname(host);
    }

    public void setPort(int port) {
        transferClient.setPort(port);
    }

    public void setLocalDir(File dirPathName) {
        transferClient.setLocalDir(dirPathName);
    }

    /**
     * Only the message is carried over; neither reply code nor cause reaches the caller.
     */
    public void setAccount(String account)
            throws FileTransferException {
        try {
            transferClient.setAccount(account);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    public void setPassive(boolean passive) {
        transferClient.setPassive(passive);
    }

    public void setPassword(String password) {
        transferClient.setPassword(password);
    }

    public void setKeyStoreWithPassword(KeyStore keyStore, String keypass) throws FileTransferException{
        try {
            transferClient.setKeyStoreWithPassword(keyStore, keypass);
        }catch(FtpException ex) {
            throw new FileTransferException(ex.getMessage(), ex);
        }
    }
    
    public void setKeyStoreFile(String keyStoreFile, String keypass) throws FileTransferException{
        try {
            transferClient.setKeyStoreFile(keyStoreFile, keypass);
        }catch(FtpException ex) {
            throw new FileTransferException(ex.getMessage(), ex);
        }
    }

    public void setClientCertificate(String keyStoreFile, String password, String alias) throws FileTransferException {
        try {
            transferClient.setClientCertificate(keyStoreFile, password, alias);
        } catch(FtpException ex) {
            throw new FileTransferException(ex.getMessage(), ex);
        }
    }

    public void setKeyStore(KeyStore keyStore)
            throws FileTransferException {
        try {
            transferClient.setKeyStore(keyStore);
        } catch (FtpException ex) {
            throw new FileTransferException(ex.getMessage(), ex);
        }
    }

    public void setTrustStore(String trustStoreFileName, String trustStorePass)
            throws FileTransferException {
        try {
            transferClient.setTrustStore(trustStoreFileName, trustStorePass);
        } catch (FtpException ex) {
            throw new FileTransferException(ex.getMessage(), ex);
        }
    }

    public void setPrivateKey(String keyStoreFileName, String keyStorePass,
            String keyAlias)
            throws FileTransferException {
        try {
            transferClient.setPrivateKey(keyStoreFileName, keyStorePass, keyAlias);
        } catch (FtpException ex) {
            throw new FileTransferException(ex.getMessage(), ex);
        }
    }

    /**
     * Narrows the long to int, which keeps only the low 32 bits; e.g. 3,000,000,000 ms becomes a
     * negative int, while values up to Integer.MAX_VALUE pass through unchanged.
     */
    public void setTimeout(long timeout) {
        transferClient.setTimeout((int)timeout);
    }

    public void setUsername(String username) {
        transferClient.setUsername(username);
    }

    /**
     * The security setters and getters below are synchronized on this instance, so they do not
     * interleave with one another, though other forwarding methods are not synchronized.
     */
    public synchronized void setDataSecure(boolean secure) {
        transferClient.setDataSecure(secure);
    }

    public synchronized void setControlSecure(boolean secure) {
        transferClient.setControlSecure(secure);
    }

    public synchronized void setSslEnabled(boolean enabled) {
        transferClient.setSslEnabled(enabled);
    }

    public void setIgnoreCase(boolean ignoreCase) {
        transferClient.setIgnoreCase(ignoreCase);
    }

    /**
     * Only true changes anything, setting the wire encoding to UTF-8; false leaves whatever
     * encoding is already set, so use setWireEncoding to switch back.
     */
    public void setUtf8(boolean utf8) {
        if (utf8) {
            transferClient.setWireEncoding("UTF-8");
        }
    }

    /**
     * Routes through setBinary or setAscii so their exception wrapping applies here too.
     */
    public void setBinaryMode(boolean binary) throws FileTransferException {
        if (binary) {
            setBinary();
        } else {
            setAscii();
        }
    }

    /**
     * Synchronized on this instance, but getDirListing reads the field without locking.
     */
    public synchronized void setNameListingFallback(boolean name) {
        nameListingFallback = name;
    }

    public synchronized boolean isDataSecure() {
        return transferClient.isDataSecure();
    }

    public synchronized boolean isSslEnabled() {
        return transferClient.isSslEnabled();
    }

    public synchronized boolean isEncrypted() {
        return transferClient.isEncrypted();
    }

    public void setSecureAuth(boolean ssl) {
        transferClient.setSecureAuth(ssl);
    }

    public synchronized void setWireEncoding(String encoding) {
        transferClient.setWireEncoding(encoding);
    }

    public synchronized String getWireEncoding() {
        return transferClient.getWireEncoding();
    }

    public String encodePath(String filePath)
            throws FtpException {
        return transferClient.encodePath(filePath);
    }

    public String computeChecksum(File file)
            throws FtpException {
        return transferClient.computeChecksum(file);
    }

    public void upload(byte[] data, String remoteFileName)
            throws FileTransferException {
        try {
            transferClient.upload(data, remoteFileName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void upload(byte[] data, String remoteFileName, boolean append)
            throws FileTransferException {
        try {
            transferClient.upload(data, remoteFileName, append);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Reports the failure with the file's bare name, the remote directory read before the upload
     * (null if that read failed), the local path and 0 as the last argument, then rethrows with
     * the reply code.
     */
    public void upload(File localFile)
            throws FileTransferException {
        String curDirName = null;
        try {
            curDirName = transferClient.getDir();
            transferClient.upload(localFile);
        } catch (FtpException e) {
            fireFailureEvent(new FileTransferErrorEvent(this, localFile
                    .getName(), curDirName, localFile.getPath(),
                    0));
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void upload(File localFile, boolean append)
            throws FileTransferException {
        try {
            transferClient.upload(localFile, append);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Same reporting as upload(File), but the directory in the event is the current remote
     * directory, not the dir argument.
     */
    public void upload(String dir, File file)
            throws FileTransferException {
        String curDirName = null;
        try {
            curDirName = transferClient.getDir();
            transferClient.upload(dir, file);
        } catch (FtpException e) {
            fireFailureEvent(new FileTransferErrorEvent(this, file.getName(),
                    curDirName, file.getPath(), 0));
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void upload(File localFile, String remoteFile)
            throws FileTransferException {
        try {
            transferClient.upload(localFile, remoteFile);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void upload(File localFile, String remoteFile, boolean append)
            throws FileTransferException {
        try {
            transferClient.upload(localFile, remoteFile, append);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void upload(String fileName)
            throws FileTransferException {
        try {
            transferClient.upload(fileName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void upload(String fileName, boolean append)
            throws FileTransferException {
        try {
            transferClient.upload(fileName, append);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void upload(String localFileName, String remoteFileName)
            throws FileTransferException {
        try {
            transferClient.upload(localFileName, remoteFileName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void upload(String localFileName, String remoteFileName, boolean append)
            throws FileTransferException {
        try {
            transferClient.upload(localFileName, remoteFileName, append);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * The three uploadUnique forms keep only the message, dropping the reply code and the cause.
     */
    public String uploadUnique(String filename)
            throws FileTransferException {
        try {
            return transferClient.uploadUnique(filename);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    public String uploadUnique(File localFile)
            throws FileTransferException {
        try {
            return transferClient.uploadUnique(localFile);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    public String uploadUnique(InputStream localStream, String remoteFileName)
            throws FileTransferException {
        try {
            return transferClient.uploadUnique(localStream, remoteFileName);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    public void uploadDir(File localDir)
            throws FileTransferException {
        try {
            transferClient.uploadDir(localDir);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void uploadDir(File localDir, String remoteDir)
            throws FileTransferException {
        try {
            transferClient.uploadDir(localDir, remoteDir);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public void uploadDir(File localDir, int nDepth, boolean resume, String remoteDir)
            throws FileTransferException {
        try {
            transferClient.uploadDir(localDir, nDepth, resume, remoteDir);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    /**
     * Each listener is handed to event.accept, so the event decides which listener method is
     * called; with no listeners nothing happens.
     */
    protected void fireEvent(FileTransferEvent event) {
        for (FileTransferListener listener : listeners) {
            event.accept(listener);
        }
    }

    /**
     * Only listeners that also implement ErrorListener receive the event; others are skipped, and
     * an exception from one listener stops delivery to those after it.
     */
    protected void fireFailureEvent(FileTransferErrorEvent event) {
        for (FileTransferListener listener : listeners) {
            if (listener instanceof ErrorListener) {
                ((ErrorListener)listener).onError(event);
            }
        }
    }

    /**
     * Rejects null before adding; adding a listener already present leaves the set unchanged.
     */
    public void addFileTransferListener(FileTransferListener listener) {
       Preconditions.checkNotNull(listener);
        listeners.add(listener);
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeFileTransferListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    public InputStream getInputStream(String remoteFile, long offset)
            throws FileTransferException {
        try {
            return transferClient.getInputStream(remoteFile, offset);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    public Object getImplementation() {
        return transferClient;
    }

    public OutputStream getOutputStream(String remoteFileName, long offset, boolean append)
            throws FileTransferException {
        try {
            return transferClient.getOutputStream(remoteFileName, offset, append);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    /**
     * Builds a new instance from the host, port, credentials, local directory and listeners of
     * this one, so the copy gets its own client and adapters; other settings such as security,
     * passive mode or timeout are not carried over, and mlsdSupported is false until the copy
     * connects.
     */
    public FileTransfer copy() {
        FtpsTransfer transfer = new FtpsTransfer(transferClient.getHostname(),
                transferClient.getPort(),
                transferClient.getUsername(),
                transferClient.getPassword(),
                transferClient.getLocalDir(),
                listeners);
        // Debug stream and flag are the only client settings applied after construction.
        transfer.setDebugStream(getDebugStream());
        transfer.setDebug(getDebug());
        return transfer;
    }

    public void setBlockTransferSize(int blockSize) {
        transferClient.setBlockTransferSize(blockSize);
    }

    public int getBlockTransferSize() {
        return transferClient.getBlockTransferSize();
    }

    public void setMultiConnection(boolean multiConnection) {
        transferClient.setMultiConnection(multiConnection);
    }

    public boolean isMultiConnection() {
        return transferClient.isMultiConnection();
    }

    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        transferClient.setProxyAuthentication(proxyUsername, proxyPassword);
    }

    public void setProxyHost(String proxyHostname, int proxyPort) {
        transferClient.setProxyHost(proxyHostname, proxyPort);
    }

    public void setProxyType(String proxyType) {
        transferClient.setProxyType(proxyType);
    }

    public void clearProxySettings() {
        transferClient.clearProxySettings();
    }
    
    /**
     * Any exception is wrapped as cause only; this does not update mlsdSupported.
     */
    public boolean isFeatureSupported(String feature) throws FileTransferException {
        try{
            return transferClient.isFeatureSupported(feature);
        }catch(Exception e){
            throw new FileTransferException(e);
        }        
    }
    
    /**
     * Catches any Exception, so runtime errors from the client also arrive as
     * FileTransferException.
     */
    public void uploadAs(File localFile, String remoteFile) throws FileTransferException {
        try{
            transferClient.uploadAs(localFile, remoteFile);
        }catch(Exception e){
            throw new FileTransferException(e);
        }
    }


    @Override
    public void abortDownloadThread(String name) {
        transferClient.abortDownloadThread(name);
    }

    @Override
    public void abortDownloadThreads() {
        transferClient.abortDownloadThreads();
    }

    @Override
    public void abortUploadThread(String name) {
        transferClient.abortUploadThread(name);
    }

    @Override
    public void abortUploadThreads() {
        transferClient.abortUploadThreads();
    }
    /**
     * The stack trace is printed to standard error before wrapping, so each failure appears there
     * as well as in the thrown exception.
     */
    @Override
    public void downloadDir(String remoteDir, int nDepth, boolean resume, int options) throws FileTransferException {
        try {
            transferClient.downloadDir(remoteDir, nDepth, resume, options);
        } catch (FtpException e) {
            e.printStackTrace();
            throw new FileTransferException(e.getMessage(),e);
        }
    }
    
    @Override
    public Vector getRemoteFileList(String remoteDir) throws FileTransferException {
        try {
            return transferClient.getRemoteFileList(remoteDir);
        } catch (FtpException e) {            
            throw new FileTransferException(e.getMessage(),e);
        }
    }    

    /**
     * Gets the recursive directory file count.
     *
     * @param remoteTargetDirectory the remote target directory
     *
     * @return the recursive directory file count
     */
    public int getRecursiveDirectoryFileCount(String remoteTargetDirectory) {
        return transferClient.getRecursiveDirectoryFileCount(remoteTargetDirectory);
    }

    /**
     * Gets the recursive directory size.
     *
     * @param remoteTargetDirectory the remote target directory
     *
     * @return the recursive directory size
     */
    public long getRecursiveDirectorySize(String remoteTargetDirectory) {
        return transferClient.getRecursiveDirectorySize(remoteTargetDirectory);
    }

    @Override
    public void uploadDir(File localDirectory, int versions, boolean deleteFiles,
            String remoteTargetDirectory, int options) throws FileTransferException {
        try {
            transferClient.uploadDir(localDirectory, versions, deleteFiles, remoteTargetDirectory, options);
        } catch (FtpException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }
    
    /**
     * Same failure reporting as upload(File): the remote directory is read first, and listeners
     * get the file name, that directory, the local path and 0.
     */
    @Override
    public void resumeUpload(File localFile, String remoteFile, long offset)
            throws FileTransferException {
        String curDirName = null;
        try {

            curDirName = transferClient.getDir();
	    transferClient.resumeUpload(localFile,remoteFile,offset);
        } catch (FtpException e) {
            fireFailureEvent(new FileTransferErrorEvent(this, localFile
                    .getName(), curDirName, localFile.getPath(),
                    0));
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }

    }
    
    /**
     * Three message and command strings filled once by the static block below; index 0 is the
     * sameChecksum message, 1 the feature name checked at connect, 2 the argument of the fallback
     * listing.
     */
    private static final String strings[];
    
    // string constants, decoded with a repeating five-character XOR key
    static
    {
        // Each of the three entries is produced by the same loop over its own character array and
        // stored at indices 0, 1 and 2 in that order.
        String decoded[] = new String[3];
        char chars[] = "".toCharArray();
        int length = chars.length;
        char firstBuffer[] = chars;
        int n = 0x451d0 ^ 0x451d0;
        n = n;
        // Each character is XORed with the key character at position n % 5, so the key repeats
        // every five characters, e.g. position 7 uses key index 2; the loop never runs for a
        // zero-length array.
        for(; length > n; n += 0xace68 ^ 0xace69)
        {
            char ch = firstBuffer[n];
            char key = "OY$oq".charAt(n % 5);
            firstBuffer[n] = (char)(ch ^ key);
        }

        // Interned so equal strings share one instance; the decoded array is written to strings
        // only at the end, once all three entries are in place.
        String value = (new String(firstBuffer)).intern();
        int firstLength = length;
        decoded[0x2913c ^ 0x2913c] = value;
        chars = "".toCharArray();
        n = chars.length;
        char secondBuffer[] = chars;
        for(int i = 0xd5ecb ^ 0xd5ecb; n > i; i++)
        {
            char ch = secondBuffer[i];
            char key = "OY$oq".charAt(i % 5);
            secondBuffer[i] = (char)(ch ^ key);
        }

        value = (new String(secondBuffer)).intern();
        int secondLength = n;
        decoded[1] = value;
        chars = "".toCharArray();
        n = chars.length;
        char thirdBuffer[] = chars;
        for(int i = 0x7bdf ^ 0x7bdf; n > i; i++)
        {
            char ch = thirdBuffer[i];
            char key = "OY$oq".charAt(i % 5);
            thirdBuffer[i] = (char)(ch ^ key);
        }

        value = (new String(thirdBuffer)).intern();
        int thirdLength = n;
        decoded[2] = value;
        strings = decoded;
    }

	/**
	 * Converts each listing element to a RemoteFile, copying name, owner, group, size and
	 * directory flag, and returns them in listing order; an empty enumeration gives an empty
	 * vector.
	 */
	protected Vector<RemoteFile> toFileEntries(Enumeration listing) throws FileTransferException {
		Vector files = new Vector();
		try {
			while (listing.hasMoreElements()) {
				// Each element must be a FileInfo, otherwise the cast throws ClassCastException,
				// which is not wrapped.
				FileInfo info = (FileInfo) listing.nextElement();
				RemoteFile file = new RemoteFile();
				file.setFilename(info.getFilename());
				file.setOwner(info.getOwner());
				file.setGroup(info.getGroup());
				file.setFilesize(info.getFilesize());
				file.setDirectory(info.isDirectory());
				// The date comes from the client's current header reader, so getDirListing must
				// have swapped in its ListingParser before this runs for MLSD entries to parse.
				file.setDate(transferClient.getHeaderReader().parseDate(info));
				files.addElement(file);
			}
		} catch (ParseException ex) {
			throw new FileTransferException(ex.getMessage(), ex);
		}
		return files;
	}


}
