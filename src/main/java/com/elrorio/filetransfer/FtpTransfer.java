/*
 * Adapts a FileTransferClient to the FileTransfer interface. Nearly every method forwards one call
 * to the single client built in the main constructor, and turns any FtpException into a
 * FileTransferException, usually carrying the message and the reply code. Failed downloads,
 * uploads and resumes are reported through fireTransferEvent to those registered listeners that
 * are also ErrorListener, unless the client says it was aborted. connect probes the server and
 * stores the result, and the directory-listing methods read it to pick a listing call. In the
 * extended listing they swap in a ListingParser as the client's HeaderReader, turn each FileInfo
 * into a RemoteFile, and then put the earlier reader back.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.transfer.FileInfo;
import com.elrorio.inet.transfer.FileTransferClient;
import com.elrorio.inet.transfer.FtpException;
import com.elrorio.inet.transfer.HeaderReader;
import com.elrorio.inet.transfer.ListingParser;
import com.elrorio.util.Preconditions;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 *  FTP implementation of {@link FileTransfer} that delegates its work
 *  to a {@link FileTransferClient}.
 *
 *  @see FileTransferListener
 */
public class FtpTransfer implements FileTransfer
{
    /**
     * Main constructor; every other constructor chains into it. The client takes user and password
     * before the port, so the argument order differs from this signature. The listener set is
     * copied, so later calls to add or remove listeners here do not change the caller's set.
     * Passing null for the set throws NullPointerException from the CopyOnWriteArraySet
     * constructor.
     */
    public FtpTransfer(String hostname, int port, String user, String password, File localDir, Set<FileTransferListener> fileTransferListeners)
    {
        fileTransferClient = new FileTransferClient(hostname, user, password, port);
        // A copy-on-write set lets fireEvent and fireTransferEvent loop over a snapshot. A
        // listener added or removed during delivery does not disturb the loop that is running.
        this.fileTransferListeners = new CopyOnWriteArraySet<>(fileTransferListeners);
        // Enabled by default, but getDirListing() uses the extended listing only once connect has
        // also set extendedListingSupported.
        extendedListingEnabled = true;

        fileTransferClient.setLocalDirectory(localDir);
        // Registers a ClientEventBridge that holds this instance as a listener on the client. It
        // is set up once here for the life of the object.
        fileTransferClient.addListener(new ClientEventBridge(this));
    }

    /**
     * The only client this instance uses. It is final and shared by all methods, and
     * getImplementation hands out this same reference.
     */
    private final FileTransferClient fileTransferClient;
    private final Set<FileTransferListener> fileTransferListeners;

    /**
     * Uses port 21, the standard FTP control port, and starts with no listeners.
     */
    public FtpTransfer(String hostname, String user, String password, File localDir) {
        this(hostname, 21, user, password, localDir, Collections.emptySet());
    }

    public FtpTransfer(String hostname, String user, String password, int port)
    {
        // Uses a File built from EMPTY as the local directory and an empty listener set.
        this(hostname, port, user, password, new File(EMPTY), Collections.emptySet());
    }

    public FtpTransfer(String hostname, String user, String password, Integer port)
    {
      // Unboxing a null port throws NullPointerException here, before any client is built.
      this(hostname, user, password, (int) port);
    }

    public FtpTransfer(String hostname, String user, String password)
    {
      // Goes through the four-argument constructor above, so the port is 21.
      this(hostname, user, password, new File(EMPTY));
    }

    //    creates an instance with empty connection data
    public FtpTransfer()
    {
      // Chains through the three-argument constructor, so the port is 21 and the local directory
      // is a File built from EMPTY.
      this(EMPTY, EMPTY, EMPTY);
    }

    //    connects, then checks whether the server supports the extended listing
    @Override
    public void connect() throws FileTransferException
    {
        try {
            // If the connection fails, the exception is rethrown with its reply code and the probe
            // below is skipped. extendedListingSupported then keeps its earlier value.
            fileTransferClient.connect();
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }

        try {
            // The probe runs again on every connect. Its result decides whether getDirListing and
            // getDirListing(String) use the extended-listing branch.
            extendedListingSupported = fileTransferClient.exists(lookupStrings[2]);
        } catch(FtpException exc)
        {
            // A failed probe is not an error for connect: the session stays open and listings fall
            // back to the plain calls.
            extendedListingSupported = false;
        }
    }

    @Override
    public void disconnect() throws FileTransferException
    {
        try
        {
            // Any Exception, checked or not, is caught here and wrapped with its cause instead of
            // a reply code.
            fileTransferClient.disconnect();
        }
        catch (Exception e)
        {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isConnected()
    {
        return fileTransferClient.isConnected();
    }

    public void setAllowPassiveFallback(boolean allow) throws FileTransferException
    {
        try {
            fileTransferClient.setPermissions(allow);

        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public String getPassword()
    {
        return fileTransferClient.getPassword();
    }

    @Override
    public void setPort(int port)
    {
        fileTransferClient.setPort(port);
    }

    @Override
    public int getPort()
    {
        return fileTransferClient.getPort();
    }

    @Override
    public String getHostname()
    {
        return fileTransferClient.getHost();
    }

    @Override
    public void setHostname(String hostname)
    {
        fileTransferClient.setHost(hostname);
    }

    @Override
    public void setTimeout(long millis)
    {
        // The timeout is narrowed to int, so it must not exceed Integer.MAX_VALUE. For example,
        // 3000000000L wraps to -1294967296 in the cast.
        fileTransferClient.setConnectionLimit((int) millis);
    }

    @Override
    public long getTimeout()
    {
        return fileTransferClient.getTimeout();
    }

    @Override
    public void setUsername(String username)
    {
        fileTransferClient.setUser(username);
    }

    @Override
    public void setPassword(String password)
    {
        fileTransferClient.setPassword(password);
    }

    @Override
    public String getUsername()
    {
        return fileTransferClient.getRemoteHome();
    }

    @Override
    public void setBlockTransferSize(int block_size)
    {
        fileTransferClient.setBufferSize(block_size);
    }

    @Override
    public int getBlockTransferSize()
    {
        return fileTransferClient.getBlockSize();
    }

    @Override
    public void setPreserveFileUploadTimestamp(boolean preserve)
    {
        fileTransferClient.setRetryEnabled(preserve);
    }

    @Override
    public void setPreserveFileDownloadTimestamp(boolean preserve_immediate)
    {
        fileTransferClient.setPreserveTimestamps(preserve_immediate);
    }

    //     sets the time zone
    public void setTimeZone(TimeZone tz)
    {
        fileTransferClient.setTimeZone(tz);
    }

    @Override
    public void setPassive(boolean passive)
    {
        fileTransferClient.setSecureMode(passive);
    }

    @Override
    public boolean getPassive()
    {
        return fileTransferClient.isSecureMode();
    }

    public boolean isPassiveSupported()
    {
        return fileTransferClient.isConnectedSession();
    }

    @Override
    public boolean getDebug()
    {
        return fileTransferClient.isVerbose();
    }

    @Override
    public void setDebug(boolean debug_enabled)
    {
        fileTransferClient.setOverwriteEnabled(debug_enabled);
    }

    @Override
    public PrintStream getDebugStream()
    {
        return fileTransferClient.getLogStream();
    }

    @Override
    public void setDebugStream(PrintStream debugStream)
    {
        fileTransferClient.setLogStream(debugStream);
    }

    public void setEnforceAscii(boolean enforce)
    {
        fileTransferClient.setSkipExisting(enforce);
    }

    public void sendCommand(String command) throws FileTransferException
    {
        try {
            // Catches every Exception, runtime ones included. The wrapper keeps the cause but no
            // reply code.
            fileTransferClient.sendCommand(command);
        } catch(Exception exc)
        {
            throw new FileTransferException(exc);
        }
    }

    public void login(String user, String password) throws FileTransferException
    {
        try {
            // User and password are both stored on the client before login runs. If login throws,
            // the two setters have already run, so the new credentials stay on the client.
            fileTransferClient.setUser(user); fileTransferClient.setPassword(password); fileTransferClient.login();
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void setDirCommand(String cmd)  throws FileTransferException
    {
        try {
            fileTransferClient.removeFile(cmd);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage());
        }
    }

    @Override
    public void abortDownloadThreads()
    {
        fileTransferClient.stopDownloadWorkers();
    }

    public void abortDownloadThread(String name)
    {
        fileTransferClient.cancelDownloadWorker(name);
    }

    public void abortUploadThread(String name)
    {
        fileTransferClient.cancelUploadWorker(name);
    }

    @Override
    public void abortUploadThreads()
    {
        fileTransferClient.stopUploadWorkers();
    }

    public void resetConnection() throws FileTransferException
    {
        try {
            // Failures carry the reply code, the same as connect.
            fileTransferClient.resetSession();
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void deleteDir(String dirname) throws FileTransferException
    {
        try {
            fileTransferClient.deleteDirectory(dirname);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void deleteDir(String path, boolean recursive) throws FileTransferException
    {
        try {
            fileTransferClient.deleteDirectory(path, recursive);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public boolean exists(String remote_name) throws FileTransferException
    {
        try {
            // Existence is judged by whether the modification time can be fetched. The timestamp
            // value itself is ignored.
            getFileTimestamp(remote_name);
            return true;

        } catch(Exception exc)
        {
            // Any Exception gives false, including a server refusing the timestamp request, so no
            // Exception ever leaves this method. isFileAvailable, by contrast, asks the client
            // directly and passes failures on as FileTransferException.
            return false;
        }
    }

    @Override
    public void deleteFile(String filename) throws FileTransferException
    {
        try {
            fileTransferClient.deleteRemote(filename);
        } catch (FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public File download(String filename) throws FileTransferException
    {
        try {
            // The client builds the local File. When it succeeds, no event is raised here.
            return fileTransferClient.downloadFile(filename);

        } catch(FtpException exc)
        {
            // When the client reports it was aborted (interrupt and reset both call abort), the
            // failure is rethrown without an error event.
            if (!fileTransferClient.isAborted())
            {
                try
                {
                    // getCurrentDirectory is itself declared to throw FtpException, since getDir
                    // catches one, so this report sits in its own try. The local path joins the
                    // local directory and the name: local directory /tmp/in and name a.txt give
                    // /tmp/in/a.txt on Unix. The last argument is 1 on download paths and 0 on
                    // upload paths.
                    fireTransferEvent(new FileTransferErrorEvent(
                    this,
                    filename,
                    fileTransferClient.getCurrentDirectory(),
                    fileTransferClient.getLocalDirectory() + File.separator + filename,
                    1));
                }
                // reporting the failure must not hide the original exception
                catch (Exception e){}
            }

            // Reached whether or not the event was sent, so callers always see the client's
            // message and reply code.
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public File download(String remotePath, String localPath) throws FileTransferException
    {
        try {
            // Unlike download(String), this overload raises no error event on failure.
            return fileTransferClient.downloadFile(remotePath, localPath);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void download(OutputStream target, String filename) throws FileTransferException
    {
        try {
            // The data goes into the caller's stream. Failures carry the reply code and raise no
            // error event.
            fileTransferClient.writeTo(target, filename);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void downloadDir(String path) throws FileTransferException
    {
        try {
            fileTransferClient.downloadDirectory(path);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void downloadDir(String remoteDir, int level, boolean recursive, int threads) throws FileTransferException
    {
        try {
            fileTransferClient.downloadDirectory(remoteDir, level, recursive, threads);
        } catch(FtpException exc)
        {
            // Prints the stack trace to standard error as well as wrapping it. The other
            // downloadDir overloads only wrap.
            exc.printStackTrace();
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void downloadDir(String remoteDir, int level, boolean recursive) throws FileTransferException
    {
        try {
            fileTransferClient.downloadDirectory(remoteDir, level, recursive);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public Vector getRemoteFileList(String pattern) throws FileTransferException
    {
        try {
            return fileTransferClient.listFilePaths(pattern);
        } catch (FtpException e)
        {
            // Wraps with the cause rather than the reply code, so getReplyCode-style data reaches
            // callers only through the cause.
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public long getRecursiveDirectorySize(String hostPath)
    {
        // No try/catch here; anything unchecked the client throws reaches the caller unwrapped.
        return fileTransferClient.totalSize(hostPath);
    }

    @Override
    public int getRecursiveDirectoryFileCount(String filename)
    {
        return fileTransferClient.countFiles(filename);
    }

    @Override
    public String getDir() throws FileTransferException
    {
        try {
            return fileTransferClient.getCurrentDirectory();
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    //    converts raw listing entries into RemoteFile objects
    private Vector toFileInfoVector(Enumeration dirEnum) throws FileTransferException
    {
        Vector dir = new Vector();

        try {

            while(dirEnum.hasMoreElements())
            {
                FileInfo fInfo = (FileInfo) dirEnum.nextElement();

                RemoteFile file = new RemoteFile();
                file.setFilename(fInfo.getFilename());
                file.setOwner(fInfo.getOwner());
                file.setGroup(fInfo.getGroup());

                file.setFilesize(fInfo.getFilesize());
                file.setDirectory(fInfo.isDirectory());

                // Fetched again for every entry, not cached, so the reader in force during the
                // loop is used throughout.
                HeaderReader activeTransferListener = fileTransferClient.getTransferListener();
                file.setDate(
                    activeTransferListener.parseDate(
                        fInfo
                    )
                );

                dir.addElement(file);
            }

        } catch(ParseException exc){
            // One unparseable date ends the whole conversion: no partial list is returned, and the
            // cause is kept.
            throw new FileTransferException(exc.getMessage(), exc);
        }

        return dir;
    }

    /**
     * Read only by getDirListing(); getDirListing(String) checks support alone.
     */
    public boolean isExtendedListingEnabled()
    {
        return extendedListingEnabled;
    }

    public void setExtendedListingEnabled(boolean enabled)
    {
        extendedListingEnabled = enabled;
    }

    /**
     * Used only when the extended listing is not chosen, that is, when it is unsupported or
     * disabled.
     */
    public synchronized void setNameListingMode(boolean mode)
    {
        nameListingMode = mode;
    }

    @Override
    public Enumeration getDirListing() throws FileTransferException
    {
        try {

            Enumeration source = null;
            HeaderReader activeTransferListener = null;

            // Branches are tried in order: extended listing (supported and enabled), then name
            // mode, then the plain listing. For example, with support found at connect but
            // setExtendedListingEnabled(false) and name mode on, the second branch runs.
            if (extendedListingSupported && extendedListingEnabled)
            {
              // The source is fetched first. Its entries are converted only after the parser swap
              // below, so they are parsed by ListingParser.
              source = fileTransferClient.listNames(EMPTY);
              // Saves the current reader so it can be put back once conversion is done.
              activeTransferListener = fileTransferClient.getTransferListener();
              fileTransferClient.setTransferListener(new ListingParser());

            } else if (nameListingMode)
            {
                // The name-mode listing passes lookupStrings[1] as the argument to listFiles.
                source = fileTransferClient.listFiles(lookupStrings[1]);

            } else
            {
                source = fileTransferClient.listFiles();
            }

            Vector dir = toFileInfoVector(source);

            // activeTransferListener stays null unless the extended branch ran, so the other
            // branches never touch the client's reader.
            if (activeTransferListener != null)
            {
              fileTransferClient.setTransferListener(activeTransferListener);
            }

            // The enumeration runs over this method's own Vector, so later client activity does
            // not change it.
            return dir.elements();

        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public Enumeration getDirListing(String path) throws FileTransferException
    {
        try {

            Enumeration source = null;
            HeaderReader activeTransferListener = null;

            // Ignores extendedListingEnabled and nameListingMode; only the support found at
            // connect picks the branch.
            if (extendedListingSupported)
            {
                // The path goes in as the second argument, with EMPTY as the first.
                source = fileTransferClient.searchFiles(EMPTY, path);
                activeTransferListener = fileTransferClient.getTransferListener();
                fileTransferClient.setTransferListener(new ListingParser());
            } else
            {
                // Without extended support, the path is handed straight to the matching-file
                // listing.
                source = fileTransferClient.listMatchingFiles(path);
            }

            // Conversion and reader restore work the same way as in getDirListing().
            Vector dir = toFileInfoVector(source);

            if (activeTransferListener != null)
            {
                fileTransferClient.setTransferListener(activeTransferListener);
            }

            return dir.elements();

        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public String getDirListingAsString() throws FileTransferException
    {
        try
        {
            // Returns the listing as the client's text, without converting it to RemoteFile
            // entries.
            return fileTransferClient.getRemoteText();

        } catch (FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public String getDirListingAsString(String pattern) throws FileTransferException
    {
        try
        {
            // Passes the pattern through and returns the matching names as one String.
            return fileTransferClient.listMatchingNames(pattern);

        } catch (FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void mupload(String par) throws FileTransferException
    {
        try {
            fileTransferClient.uploadMatchingFiles(par);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void mupload(Enumeration source) throws FileTransferException
    {
        try {
            // The element type the Enumeration must hold is set by the client call, not checked
            // here.
            fileTransferClient.uploadFiles(source);
        } catch(FtpException exc2)
        {
            throw new FileTransferException(exc2.getMessage(), exc2.getReplyCode());
        }
    }

    public void mdownload(String par) throws FileTransferException
    {
        try {
            fileTransferClient.downloadMatchingFiles(par);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void mdownload(Enumeration source) throws FileTransferException
    {
        try {
            // Like mupload(Enumeration), the elements are passed on unchecked.
            fileTransferClient.downloadFiles(source);
        } catch(FtpException exc2)
        {
            throw new FileTransferException(exc2.getMessage(), exc2.getReplyCode());
        }
    }

    //     returns the size of a remote file
    public long getFilesize(String remote_name) throws FileTransferException
    {
        try {
            return fileTransferClient.getFileSize(remote_name);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public boolean isFileAvailable(String remote_name) throws FileTransferException
    {
        try
        {
            // Unlike exists, a failure here is thrown, wrapped with its cause and without a reply
            // code, rather than turned into false.
            return fileTransferClient.exists(remote_name);

        } catch (Exception e)
        {
            throw new FileTransferException(e);
        }
    }

    public Date getFileTimestamp(String remote_name) throws FileTransferException
    {
        try
        {
            // exists relies on this method, so anything thrown here makes exists return false.
            return fileTransferClient.getModifiedTime(remote_name);

        } catch (FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    //     not supported; always throws
    @Override
    public boolean sameChecksum(File file, String remote_name) throws FileTransferException
    {
        // The message is lookupStrings[0], and no reply code or cause is attached. Neither
        // argument is read.
        throw new FileTransferException(lookupStrings[0]);
    }

    @Override
    public void makeDir(String dirname) throws FileTransferException
    {
        try {
            fileTransferClient.makeRemoteDirectory(dirname);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void makeDirRecursive(String remoteDirectoryPath) throws FileTransferException
    {
        try {
            // The whole path goes in one call; building intermediate directories is left to the
            // client.
            fileTransferClient.createRemotePath(remoteDirectoryPath);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void mdelete(String dirname) throws FileTransferException
    {
        try {
            fileTransferClient.deleteMatchingFiles(dirname);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void setDir(String dirname) throws FileTransferException
    {
        try {
            fileTransferClient.enterDirectory(dirname);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    //     go to parent directory
    public void setDirUp() throws FileTransferException
    {
        try {
            fileTransferClient.deleteCurrentDirectory();
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void setFileTimestamp(String remote_name, Date timestamp) throws FileTransferException
    {
        try {
            fileTransferClient.setModifiedTime(remote_name, timestamp);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void setFileModificationTime(String fileName, Date lastModifiedTime) throws FileTransferException
    {
        try {
            fileTransferClient.setModifiedTimeRaw(fileName, lastModifiedTime);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public File getLocalDir()
    {
        return fileTransferClient.getLocalDirectory();
    }

    @Override
    public void setLocalDir(File localDirectory)
    {
        fileTransferClient.setLocalDirectory(localDirectory);
    }

    @Override
    public File makeLocalDir(String path)
    {
        // No exception handling; the client's result is returned as is.
        return fileTransferClient.getOrCreateLocalDirectory(path);
    }

    //     returns directory listing of only names
    public Enumeration getNameListing() throws FileTransferException
    {
        try {
            return fileTransferClient.listSubdirectories();
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    //     returns directory listing of only names
    public Enumeration getNameListing(String filename) throws FileTransferException
    {
        try {
            return fileTransferClient.listSubdirectories(filename);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    //     returns local directory Names
    public Enumeration getLocalDirListing()
    {
        return fileTransferClient.listLocalFiles();
    }

    public int getMode()
    {
        return fileTransferClient.getEntryCount();
    }

    public void setRetryTransfers(boolean advanced_mode)
    {
        fileTransferClient.setCacheEnabled(advanced_mode);
    }

    public void reset()
    {
      // Does the same as interrupt. After either call, isAborted is what stops the failing
      // download and upload paths from sending error events.
      fileTransferClient.abort();
    }

    public void interrupt()
    {
        fileTransferClient.abort();
    }

    public boolean interrupted()
    {
        // Reports the client's aborted state, the same flag the error-reporting paths check.
        return fileTransferClient.isAborted();
    }

    public void renameFile(String oldName, String newName) throws FileTransferException
    {
        try {
            fileTransferClient.renameFile(oldName, newName);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public synchronized boolean isEncrypted()
    {
        return fileTransferClient.isAutoResume();
    }

    public synchronized void setWireEncoding(String wireEncoding)
    {
        fileTransferClient.setRemoteHome(wireEncoding);
    }

    public synchronized String getWireEncoding()
    {
        return fileTransferClient.getPathEncoding();
    }

    public String encodeWire(String param) throws FtpException
    {
        // Unlike most methods, this one lets the client's FtpException through unwrapped, so
        // callers must handle FtpException.
        return fileTransferClient.encode(param);
    }

    public void setDataChannelSecure(boolean secureMode)
    {
        fileTransferClient.setStrictMode(secureMode);
    }

    public String computeChecksum(File file) throws FtpException
    {
        // Also throws FtpException unwrapped, the same as encodeWire.
        return fileTransferClient.computeChecksum(file);
    }

    @Override
    public void resumeDownload(String filename, long offset) throws FileTransferException
    {
        try
        {
            // Error reporting on failure matches download(String): no event when aborted, the
            // event in its own try, and the final argument 1.
            fileTransferClient.downloadFromOffset(filename, offset);

        } catch (FtpException e)
        {
            if (!fileTransferClient.isAborted())
            {
                try
                {
                    fireTransferEvent(new FileTransferErrorEvent(
                    this,
                    filename,
                    fileTransferClient.getCurrentDirectory(),
                    fileTransferClient.getLocalDirectory() + File.separator + filename,
                    1));
                }
                // reporting the failure must not hide the original exception
                catch (Exception ex) {}
            }

            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    @Override
    public void resumeDownload(String remotePath, String localPath, long offset) throws FileTransferException
    {
        try
        {
            // This overload raises no error event on failure.
            fileTransferClient.downloadFromOffset(remotePath, localPath, offset);

        } catch (FtpException e)
        {
            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    @Override
    public void upload(byte[] array, String remote_name) throws FileTransferException
    {
        try {
            fileTransferClient.uploadBytes(array, remote_name);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(byte[] array, String remote_name, boolean isASCII) throws FileTransferException
    {
        try {
            fileTransferClient.uploadBytes(array, remote_name, isASCII);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(File fileToSend) throws FileTransferException
    {
        // Declared outside the try so the catch can name the remote directory. It stays null if
        // getCurrentDirectory itself throws, and the event then carries null.
        String oldDir = null;
        try {
            // The directory is read before the upload, so the event names the directory the upload
            // was started in.
            oldDir = fileTransferClient.getCurrentDirectory();
            fileTransferClient.uploadFile(fileToSend);

        } catch(FtpException exc)
        {
            if (!fileTransferClient.isAborted())
            {
                // Not wrapped in its own try, unlike the download paths. An exception from a
                // listener's onError therefore leaves the method in place of the
                // FileTransferException below.
                fireTransferEvent(new FileTransferErrorEvent(
                this,
                fileToSend.getName(),
                oldDir,
                fileToSend.getPath(),
                0));
            }

            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(File fileToSend, boolean isASCII) throws FileTransferException
    {
        try {
            // This and the other upload overloads without an oldDir variable raise no error event.
            fileTransferClient.uploadFile(fileToSend, isASCII);

        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(String remote_name, File fileToSend) throws FileTransferException
    {
        String oldDir = null;
        try {
            // The remote directory is recorded first, the same as upload(File). The event names
            // the local file, not remote_name.
            oldDir = fileTransferClient.getCurrentDirectory();
            fileTransferClient.uploadNamed(remote_name, fileToSend);
        } catch(FtpException exc)
        {
            if (!fileTransferClient.isAborted())
            {
                // As in upload(File), a listener exception here takes the place of the
                // FileTransferException.
                fireTransferEvent(new FileTransferErrorEvent(
                this,
                fileToSend.getName(),
                oldDir,
                fileToSend.getPath(),
                0));
            }

            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(File fileToSend, String remote_name) throws FileTransferException
    {
        try {
            fileTransferClient.uploadFile(fileToSend, remote_name);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(File filename, String remote_name, boolean isASCII) throws FileTransferException
    {
        try {
            fileTransferClient.uploadFile(filename, remote_name, isASCII);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void upload(String filename) throws FileTransferException
    {
        try {
            fileTransferClient.uploadFile(filename);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(String filename, boolean isASCII) throws FileTransferException
    {
        try {
            fileTransferClient.uploadFile(filename, isASCII);
        }
        catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(String remote_name, String local_name) throws FileTransferException
    {
        try {
            fileTransferClient.uploadFile(remote_name, local_name);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void upload(String remote_name, String local_name, boolean isASCII) throws FileTransferException
    {
        try {
            fileTransferClient.uploadFile(remote_name, local_name, isASCII);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public String uploadUnique(String filename) throws FileTransferException
    {
        try {
            // Returns the name the client reports for the stored file. Failures keep only the
            // message, with no reply code and no cause.
            return fileTransferClient.uploadUniqueFile(filename);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage());
        }
    }

    public String uploadUnique(File file) throws FileTransferException
    {
        try {
            return fileTransferClient.uploadUniqueFile(file);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage());
        }
    }

    public String uploadUnique(InputStream stream, String filename) throws FileTransferException
    {
        try {
            // The stream is handed to the client together with the name to send under.
            return fileTransferClient.uploadUniqueStream(stream, filename);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage());
        }
    }

    public void uploadFileAs(File localFile, String remotePath) throws FileTransferException
    {
        try
        {
            fileTransferClient.verifyChecksum(localFile, remotePath);

        } catch (Exception e)
        {
            throw new FileTransferException(e);
        }
    }

    @Override
    public void uploadDir(File path) throws FileTransferException
    {
        try {
            fileTransferClient.uploadDirectory(path);
        }
        catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void uploadDir(File path, String newRemoteDir) throws FileTransferException
    {
        try {
            fileTransferClient.uploadDirectory(path, newRemoteDir);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void uploadDir(File path, int level, boolean recursive, String newRemoteDir) throws FileTransferException
    {
        // Same as uploadDirRecursive with sleep set to 0.
        uploadDirRecursive(path, level, 0, recursive, newRemoteDir);
    }

    @Override
    public void uploadDir(File path, int level, boolean recursive, String newRemoteDir, int threads) throws FileTransferException
    {
        try {
            fileTransferClient.uploadDirectory(path, level, recursive, newRemoteDir, threads);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void uploadDirRecursive(File path, int level, int sleep, boolean recursive, String newRemoteDir) throws FileTransferException
    {
        try {
            // level, sleep, recursive and newRemoteDir are passed through unchanged; their meaning
            // is up to the client.
            fileTransferClient.uploadDirectory(path, level, sleep, recursive, newRemoteDir);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public synchronized void setFastResume(boolean mode)
    {
        fileTransferClient.setResumeEnabled(mode);
    }

    public void resumeUpload(File fileToSend, long offset) throws FileTransferException
    {
        try {
            fileTransferClient.uploadFromOffset(fileToSend, offset);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void resumeUpload(String filename, long offset) throws FileTransferException
    {
        try {
            fileTransferClient.uploadResume(filename, offset);
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void resumeUpload(File fileToSend, String remotePath, long offset) throws FileTransferException
    {
        try {
            // Unlike upload(File), the current directory is read only after the failure, inside
            // the guarded try below.
            fileTransferClient.uploadFromOffset(fileToSend, remotePath, offset);
        } catch (FtpException e)
        {
            if (!fileTransferClient.isAborted())
            {
                try
                {
                    // The final argument 0 matches the other upload paths. A failure to build or
                    // deliver the event is dropped so the original error is still thrown.
                    fireTransferEvent(new FileTransferErrorEvent(
                    this,
                    fileToSend.getName(),
                    fileTransferClient.getCurrentDirectory(),
                    fileToSend.getPath(),
                    0));
                }
                // reporting the failure must not hide the original exception
                catch (Exception e1) {}
            }

            throw new FileTransferException(e.getMessage(), e.getReplyCode());
        }
    }

    public synchronized void setKeepAlive(boolean mode)
    {
        fileTransferClient.setIgnoreErrors(mode);
    }

    public synchronized void setPreserveIdle(boolean mode)
    {
        fileTransferClient.setCompression(mode);
    }

    public void setAscii() throws FileTransferException
    {
        try {
            fileTransferClient.setAsciiMode();
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    @Override
    public void setBinary() throws FileTransferException
    {
        try {
            fileTransferClient.setBinaryMode();
        } catch(FtpException exc)
        {
            throw new FileTransferException(exc.getMessage(), exc.getReplyCode());
        }
    }

    public void setAuto(boolean enabled)
    {
        fileTransferClient.setDebugEnabled(enabled);
    }

    @Override
    public void setProxyAuthentication(String user, String password)
    {
        fileTransferClient.setServerOption(user, password);
    }

    public void setProxyHost(String host, int port)
    {
        fileTransferClient.setServerIntOption(host, port);
    }

    public void setProxyType(String type)
    {
        fileTransferClient.changeDirectory(type);
    }

    public void clearProxySettings()
    {
        fileTransferClient.reset();
    }

    public Object getImplementation()
    {
        // Returns the live client, not a copy, so changes made through it affect this instance
        // too.
        return fileTransferClient;
    }

    public FileTransfer copy()
    {
        // The new instance gets the client's current host, port, password and local directory. The
        // listener set is copied again by the constructor, so listeners added later to either
        // instance are not shared. The copy is not connected; its probe result starts false and
        // extended listing starts enabled.
        FtpTransfer split = new FtpTransfer(fileTransferClient.getHost(), fileTransferClient.getPort(), fileTransferClient.getRemoteHome(),
            fileTransferClient.getPassword(), fileTransferClient.getLocalDirectory(), fileTransferListeners);

        // Only the debug stream and debug flag carry over; every other setting starts from the
        // constructor defaults.
        split.setDebugStream(getDebugStream());
        split.setDebug(getDebug());

        return split;
    }

    @Override
    public InputStream getInputStream(String remotePath, long offset) throws FileTransferException
    {
        try
        {
            // The offset is passed through. Failures are wrapped with the cause, not a reply code.
            return fileTransferClient.openDownloadStream(remotePath, offset);
        }
        catch (FtpException e)
        {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public OutputStream getOutputStream(String remotePath, long offset, boolean append) throws FileTransferException
    {
        try
        {
            // offset and append go to the client unchanged, and wrapping matches getInputStream.
            return fileTransferClient.openUploadStream(remotePath, offset, append);
        }
        catch (FtpException e)
        {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    public void addFileTransferListener(FileTransferListener fileTransferListener)
    {
        // Null is rejected before it can reach the set. Adding a listener that is already present
        // has no effect, because the set ignores duplicates.
        Preconditions.checkNotNull(fileTransferListener);
        fileTransferListeners.add(fileTransferListener);
    }

    public void removeFileTransferListener(FileTransferListener fileTransferListener)
    {
        // Removing a listener that is not registered does nothing.
        fileTransferListeners.remove(fileTransferListener);
    }

    /**
     * Filled once by the static block below. Entry 0 is the sameChecksum message, entry 1 is the
     * name-mode listFiles argument, and entry 2 is the name connect probes.
     */
    private static final String[] lookupStrings;
    /**
     * Written only by connect. It is false until the first connect and after a failed probe.
     */
    private boolean extendedListingSupported;
    private boolean extendedListingEnabled;
    /**
     * Written by setNameListingMode; read only in getDirListing().
     */
    private boolean nameListingMode;

    /**
     * Used for the default connection data in the constructors and as the first argument to
     * listNames and searchFiles.
     */
    private static final String EMPTY = "";

    static
    {
        String[] lookupStringsTemp = new String[3];
        int lookupStringsTempIndex = 0;

        // Entries are stored in index order 0, 1, 2. The methods that use them depend on this
        // order, so adding or reordering entries here shifts every user.
        lookupStringsTemp[lookupStringsTempIndex++] = unmask("");
        lookupStringsTemp[lookupStringsTempIndex++] = unmask("");
        lookupStringsTemp[lookupStringsTempIndex++] = unmask("");

        // The array is published only after all three entries are set.
        lookupStrings = lookupStringsTemp;
    }

    // the lookup strings are stored XOR-masked with a five-value key
    private static String unmask(String masked)
    {
        // toCharArray returns a new array, so the caller's String is never changed.
        char[] chars = masked.toCharArray();

        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key cycles with the character position. Index 6 gives 6 % 5 = 1, so the key is
            // 97; index 4 hits the default case, giving 117.
            switch (index % 5)
            {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 117;
                    break;
            }
            // XOR with the same key undoes itself, so running unmask twice on a string gives back
            // the input. The output always has the input's length.
            chars[index] = (char) (chars[index] ^ key);
        }

        // Interning returns the one shared instance for equal contents.
        return new String(chars).intern();
    }

    protected void fireEvent(FileTransferEvent event)
    {
        // Every listener is handed to the event's accept method, which decides what happens. An
        // exception from one listener stops delivery to the rest and leaves this method.
        for (FileTransferListener fileTransferListener : fileTransferListeners)
        {
            event.accept(fileTransferListener);
        }
    }

    protected void fireTransferEvent(FileTransferErrorEvent event)
    {
        for (FileTransferListener fileTransferListener : fileTransferListeners)
        {
            // Listeners that are not ErrorListener are skipped. An exception from onError ends the
            // loop and passes to the caller, which the download and resume paths guard against
            // with their own try.
            if (fileTransferListener instanceof ErrorListener)
            {
                ((ErrorListener) fileTransferListener).onError(event);
            }
        }
    }
}
