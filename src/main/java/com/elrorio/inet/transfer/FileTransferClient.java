package com.elrorio.inet.transfer;

import com.elrorio.util.DirectoryEnumerator;
import com.elrorio.util.FileUtils;
import com.elrorio.util.IoUtils;
import com.elrorio.util.LicenseChecker;
import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.AllFilter;
import com.elrorio.util.filter.DefaultFilterFactory;
import com.elrorio.util.filter.Filter;
import com.elrorio.util.filter.FilterFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <p>Client for transferring files and directories to and from a remote
 * server through an {@link FtpClient} connection.</p>
 */
@SuppressWarnings({"rawtypes", "unchecked", "PMD.UseIndexOfChar"})
public class FileTransferClient {
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    public static final int MODE_AUTO = 2;
    public static final String EMPTY_PATH = "";
    public static final String ROOT_PATH;
    private static final FilterFactory filterFactory;
    private File localDirectory = null;
    private HeaderReader transferListener = new SimpleListingParser();
    private FtpClient connection = null;
    private Vector downloadWorkers = new Vector<>();
    private HashMap<String, LocalFileTransferThread> downloadWorkersByPath = new HashMap<>();
    private Vector uploadWorkers = new Vector<>();
    private HashMap<String, DirectoryTransferThread> uploadWorkersByPath = new HashMap<>();
    private static final String[] messages;

    static {
        ROOT_PATH = decode("");
        String[] strings = new String[22];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }
        messages = strings;
        filterFactory = new DefaultFilterFactory();
    }

    /**
     * Removes the XOR mask from a stored string constant.
     *
     * @param value
     * @return
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a client that uses the given connection.
     *
     * @param connection
     */
    public FileTransferClient(FtpClient connection) {
        LicenseChecker checker = new LicenseChecker();
        if (Node.MODE == 0) {
            if (!checker.isValid()) {
                throw new RuntimeException(checker.getMessage());
            }
            this.connection = connection;
            this.connection.setListener(this);
        }
    }

    /**
     * Creates a client with a default connection.
     */
    public FileTransferClient() {
        this(new DefaultFtpConnection());
    }

    /**
     * Creates a client for a specific host, user and password.
     *
     * @param host
     * @param username
     * @param password
     * @param connection
     */
    public FileTransferClient(String host, String username, String password, FtpClient connection) {
        this(connection);
        this.connection.setServerHost(host);
        this.connection.setUser(username);
        this.connection.setUserPassword(password);
    }

    /**
     * Creates a client for a specific host, user, password and port.
     *
     * @param host
     * @param username
     * @param password
     * @param port
     * @param connection
     */
    public FileTransferClient(String host, String username, String password, int port, FtpClient connection) {
        this(host, username, password, connection);
        this.connection.setServerPort(port);
    }

    /**
     * Creates a client for a specific host, user, password and local
     * directory.
     *
     * @param host
     * @param username
     * @param password
     * @param localDirectory
     * @param connection
     */
    public FileTransferClient(String host, String username, String password, File localDirectory, FtpClient connection) {
        this(host, username, password, connection);
        this.localDirectory = localDirectory;
    }

    /**
     * Creates a client for a specific host, user and password.
     *
     * @param host
     * @param username
     * @param password
     */
    public FileTransferClient(String host, String username, String password) {
        this(host, username, password, new DefaultFtpConnection());
    }

    /**
     * Creates a client for a specific host, user, password and proxy host.
     *
     * @param host
     * @param username
     * @param password
     * @param proxyHost
     */
    public FileTransferClient(String host, String username, String password, String proxyHost) {
        this(host, username, password, new DefaultFtpConnection());
        setProxyHost(proxyHost);
    }

    /**
     * Creates a client for a specific host, user, password and port.
     *
     * @param host
     * @param username
     * @param password
     * @param port
     */
    public FileTransferClient(String host, String username, String password, int port) {
        this(host, username, password, port, new DefaultFtpConnection());
    }

    /**
     * Creates a client for a specific host, user, password and local
     * directory.
     *
     * @param host
     * @param username
     * @param password
     * @param localDirectory
     */
    public FileTransferClient(String host, String username, String password, File localDirectory) {
        this(host, username, password, localDirectory, new DefaultFtpConnection());
    }

    /**
     * Sets the time zone to be used.
     *
     * @param timeZone
     */
    public synchronized void setTimeZone(TimeZone timeZone) {
        connection.setTimeZone(timeZone);
    }

    /**
     * Returns the time zone that will be used.
     *
     * @return
     */
    public synchronized TimeZone getTimeZone() {
        return connection.getTimeZone();
    }

    /**
     * Sets whether the modification time of downloaded files is preserved.
     *
     * @param preserveTimestamps
     */
    public synchronized void setPreserveTimestamps(boolean preserveTimestamps) {
        connection.setPreserveTimestamps(preserveTimestamps);
    }

    /**
     * Returns true if downloads preserve the modification time of files.
     *
     * @return
     */
    public synchronized boolean isPreserveTimestamps() {
        return connection.isPreserveTimestamps();
    }

    public synchronized boolean isRetryEnabled() {
        return connection.isRetryEnabled();
    }

    public synchronized void setRetryEnabled(boolean retryEnabled) {
        connection.setRetryEnabled(retryEnabled);
    }

    public synchronized void setResumeEnabled(boolean resumeEnabled) {
        connection.setResumeEnabled(resumeEnabled);
    }

    public synchronized boolean isResumeEnabled() {
        return connection.isResumeEnabled();
    }

    /**
     * Sets a transfer option.
     *
     * @param key
     * @param value
     */
    public void setServerOption(String key, String value) {
        connection.setCredentials(key, value);
    }

    /**
     * Sets a transfer option.
     *
     * @param key
     * @param value
     */
    public void setServerIntOption(String key, int value) {
        connection.setHostAndPort(key, value);
    }

    public void changeDirectory(String directory) {
        connection.setDirectory(directory);
    }

    public void reset() {
        connection.reset();
    }

    /**
     * Sets the file content type to ASCII.
     *
     * @throws FtpException
     */
    public synchronized void setAsciiMode() throws FtpException {
        connection.setTransferType(1);
    }

    public synchronized void setDebugEnabled(boolean debugEnabled) {
        connection.setAutoMode(debugEnabled);
    }

    /**
     * Sets the file content type to binary.
     *
     * @throws FtpException
     */
    public synchronized void setBinaryMode() throws FtpException {
        connection.setTransferType(2);
    }

    public synchronized void setBufferSize(int bufferSize) {
        this.connection.setBufferSize(bufferSize);
    }

    public synchronized int getTimeout() {
        return connection.getTimeout();
    }

    /**
     * The character encoding to be used for paths sent to the server.
     *
     * @param pathEncoding
     */
    public synchronized void setPathEncoding(String pathEncoding) {
        connection.setEncoding(pathEncoding);
    }

    /**
     * Returns the character encoding used for paths sent to the server.
     *
     * @return
     */
    public synchronized String getPathEncoding() {
        return connection.getEncoding();
    }

    public synchronized void setStrictMode(boolean strictMode) {
        connection.setSecureData(strictMode);
    }

    public synchronized boolean isLoggedIn() {
        return connection.isLoggedIn();
    }

    /**
     * Returns true if a connection to the server is currently open.
     *
     * @return
     */
    public synchronized boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Sets both socket timeouts to the same value.
     *
     * @param connectionLimit
     */
    public void setConnectionLimit(int connectionLimit) {
        try {
            this.connection.setTimeout(connectionLimit);
            this.connection.setDataTimeout(connectionLimit);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public int getErrorCount() {
        return connection.getLastStatus();
    }

    public synchronized int getTransferCount() {
        return connection.getConnectionCount();
    }

    /**
     * Sets the connection and data timeout values.
     *
     * @param timeout
     * @param dataTimeout
     */
    public synchronized void setSocketTimeouts(int timeout, int dataTimeout) {
        this.connection.setDataTimeout(dataTimeout);
        this.connection.setTimeout(timeout);
    }

    public synchronized int getBufferCount() {
        return connection.getBufferSize();
    }

    public synchronized void setOverwriteEnabled(boolean overwriteEnabled) {
        connection.setDebugOutput(overwriteEnabled);
    }

    public synchronized boolean isVerbose() {
        return connection.isDebugOutput();
    }

    /**
     * Sets the stream that log output is written to.
     *
     * @param logStream
     */
    public synchronized void setLogStream(PrintStream logStream) {
        connection.setLog(logStream);
    }

    /**
     * Returns the stream that log output is written to.
     *
     * @return
     */
    public synchronized PrintStream getLogStream() {
        return connection.getLog();
    }

    /**
     * Changes the current remote directory.
     *
     * @param directoryName
     * @throws FtpException
     */
    public synchronized void enterDirectory(String directoryName) throws FtpException {
        connection.changeDirectory(directoryName);
    }

    /**
     * Returns the current remote directory.
     *
     * @return
     * @throws FtpException
     */
    public synchronized String getCurrentDirectory() throws FtpException {
        return connection.printWorkingDirectory();
    }

    /**
     * Returns an enumeration of FileInfo objects for the given directory.
     *
     * @param directory
     * @return
     * @throws FtpException
     */
    public synchronized Enumeration listFiles(String directory) throws FtpException {
        return connection.listFiles(directory).elements();
    }

    /**
     * Returns an enumeration of FileInfo objects for the current directory.
     *
     * @return
     * @throws FtpException
     */
    public synchronized Enumeration listFiles() throws FtpException {
        return listFiles("");
    }

    /**
     * Returns the listing of the specified path as text.
     *
     * @param path
     * @return
     * @throws FtpException
     */
    public synchronized String getRemoteText(String path) throws FtpException {
        return connection.formatListing(path);
    }

    /**
     * Returns the listing of the current remote directory as text.
     *
     * @return
     * @throws FtpException
     */
    public synchronized String getRemoteText() throws FtpException {
        return getRemoteText("");
    }

    /**
     * Returns the FileInfo objects of the current directory whose names
     * match the filter.
     *
     * @param filter
     * @return
     * @throws FtpException
     */
    public synchronized Enumeration listMatchingFiles(String filter) throws FtpException {
        Filter f = createFilter(filter);
        Vector list = new Vector<>();
        Enumeration entries = connection.listFiles("").elements();
        while (entries.hasMoreElements()) {
            FileInfo fi = (FileInfo) entries.nextElement();
            boolean accept = f.accept(fi.getName());
            if (accept) {
                list.add(fi);
            }
        }
        return list.elements();
    }

    /**
     * Returns the entries matching the filter as text, one per line.
     *
     * @param filter
     * @return
     * @throws FtpException
     */
    public synchronized String listMatchingNames(String filter) throws FtpException {
        StringBuilder sb = new StringBuilder();
        Enumeration entries = listMatchingFiles(filter);
        while (entries.hasMoreElements()) {
            sb.append(((FileInfo) entries.nextElement()).toString()).append(messages[0]);
        }
        return sb.toString();
    }

    public synchronized void refresh() throws FtpException {
        connection.refresh();
    }

    public void setSkipExisting(boolean skipExistingFiles) {
        connection.setEnforceAscii(skipExistingFiles);
    }

    public boolean isConnectedSession() {
        return connection.isPassive(true);
    }

    public boolean exists(String path) throws FtpException {
        return connection.exists(path);
    }

    public Enumeration listAll() throws FtpException {
        return connection.listCurrentDirectory().elements();
    }

    /**
     * Sets the modification time of a remote file.
     *
     * @param path
     * @param time
     * @throws FtpException
     */
    public synchronized void setModifiedTime(String path, Date time) throws FtpException {
        connection.setModifiedDate(path, time);
    }

    /**
     * Returns the modification time of a remote file.
     *
     * @param path
     * @return
     * @throws FtpException
     */
    public synchronized Date getModifiedTime(String path) throws FtpException {
        return connection.getModifiedDate(path);
    }

    public synchronized void setAccessTime(String path, Date date) throws FtpException {
        connection.setAccessedDate(path, date);
    }

    public synchronized void setModifiedTimeRaw(String path, Date time) throws FtpException {
        connection.setCreatedDate(path, time);
    }

    /**
     * Returns the size of the named remote file.
     *
     * @param entry
     * @return
     * @throws FtpException
     */
    public synchronized long getFileSize(String entry) throws FtpException {
        return connection.getFileSize(entry);
    }

    public synchronized void setTransferListener(HeaderReader listener) {
        transferListener = listener;
    }

    public HeaderReader getTransferListener() {
        return transferListener;
    }

    public synchronized void setHost(String host) {
        connection.setServerHost(host);
    }

    public synchronized void setProxyHost(String proxyHost) {
        connection.setProxyHost(proxyHost);
    }

    public synchronized String getHost() {
        return connection.getServerHost();
    }

    public synchronized String getUser() {
        return connection.getUser();
    }

    /**
     * Opens an input stream to download a remote file.
     *
     * @param file
     * @param from
     * @return
     * @throws FtpException
     */
    public synchronized InputStream openDownloadStream(String file, long from) throws FtpException {
        return connection.openInputStream(file, from);
    }

    public synchronized void setIdleTimeout(int idleTimeout) {
        this.connection.setIdleTimeout(idleTimeout);
    }

    public synchronized int getIdleTimeout() {
        return connection.getIdleTimeout();
    }

    /**
     * Sets the local directory. The directory must exist.
     *
     * @param localDirectory
     */
    public synchronized void setLocalDirectory(File localDirectory) {
        boolean valid = localDirectory.exists();
        if (Node.MODE == 0) {
            if (valid) {
                valid = localDirectory.isDirectory();
            }
        }
        if (valid) {
            this.localDirectory = localDirectory;
            return;
        }
        throw new IllegalArgumentException(messages[14] + localDirectory.toString());
    }

    /**
     * Returns the local directory, initialising it to the working directory
     * if it has not been set.
     *
     * @return
     */
    public synchronized File getLocalDirectory() {
        File dir = localDirectory;
        if (Node.MODE == 0) {
            if (dir == null) {
                initLocalDirectory();
            }
            dir = localDirectory;
        }
        return dir;
    }

    /**
     * Returns an enumeration of the File objects in the local directory.
     *
     * @return
     */
    public synchronized Enumeration listLocalFiles() {
        return new DirectoryEnumerator(getLocalDirectory().toString(), "",
                false, true, false);
    }

    public Enumeration listNames(String directory) throws FtpException {
        return connection.listDetails(directory).elements();
    }

    public Enumeration searchFiles(String path, String text) throws FtpException {
        return connection.listWithPattern(path, text).elements();
    }

    /**
     * Returns the information for a specific remote entry.
     *
     * @param entry
     * @return
     * @throws FtpException
     */
    public FileInfo getEntry(String entry) throws FtpException {
        return connection.getFileInfo(entry);
    }

    public synchronized int getEntryCount() {
        return connection.getTransferType();
    }

    public synchronized Enumeration listSubdirectories(String directory) throws FtpException {
        return connection.listDirectories(directory).elements();
    }

    public synchronized Enumeration listSubdirectories() throws FtpException {
        return listSubdirectories("");
    }

    /**
     * Opens an output stream for uploading to a remote file.
     *
     * @param path
     * @param offset
     * @param append
     * @return
     * @throws FtpException
     */
    public synchronized OutputStream openUploadStream(String path, long offset, boolean append) throws FtpException {
        return connection.openOutputStream(path, append, offset);
    }

    public synchronized void setCacheEnabled(boolean cacheEnabled) {
        connection.setCacheEnabled(cacheEnabled);
    }

    public synchronized boolean isCacheEnabled() {
        return connection.isCacheEnabled();
    }

    public void removeFile(String fileName) throws FtpException {
        connection.setListCommand(fileName);
    }

    public String getServerReply() {
        return connection.getReplyText();
    }

    public synchronized void setSecureMode(boolean secureMode) {
        connection.setPassive(secureMode);
    }

    public synchronized boolean isSecureMode() {
        return connection.isPassive(false);
    }

    public synchronized void setPassword(String password) {
        connection.setUserPassword(password);
    }

    public synchronized String getPassword() {
        return connection.getUserPassword();
    }

    public synchronized void setPort(int port) {
        this.connection.setServerPort(port);
    }

    public synchronized int getPort() {
        return connection.getServerPort();
    }

    public void sendCommand(String command) throws FtpException {
        connection.sendCommand(command);
    }

    public String getLastResponse() {
        return connection.getLastResponse();
    }

    public synchronized int getErrorCode() {
        return connection.getReplyCode();
    }

    public synchronized String getServerDescription() throws FtpException {
        return connection.getServerVersion();
    }

    public synchronized void setMaxConnections(int maxConnections) {
        this.connection.setConnectionCount(maxConnections);
    }

    public synchronized void setRetryDelay(int retryDelay) {
        this.connection.setRetryDelay(retryDelay);
    }

    public synchronized void setBlockSize(int blockSize) {
        this.connection.setBlockSize(blockSize);
    }

    public synchronized int getBlockSize() {
        return connection.getBufferSize();
    }

    public synchronized void setAutoReconnect(boolean autoReconnectEnabled) {
        connection.setAutoReconnect(autoReconnectEnabled);
    }

    public synchronized boolean isFeatureSupported(boolean feature) {
        return connection.isPassive(feature);
    }

    public synchronized void setUser(String user) {
        connection.setUser(user);
    }

    public synchronized void setCompression(boolean useCompression) {
        connection.setUseCompression(useCompression);
    }

    public synchronized boolean isRemoteWritable() {
        return connection.supportsResume();
    }

    public synchronized void setIgnoreErrors(boolean ignoreErrors) {
        connection.setKeepAlive(ignoreErrors);
    }

    public synchronized boolean isAutoResume() {
        return connection.isSecure();
    }

    public synchronized String getRemoteHome() {
        return connection.getUser();
    }

    public synchronized void setRemoteHome(String remoteHome) {
        connection.setEncoding(remoteHome);
    }

    public synchronized String getServerSoftware() {
        return connection.getRemoteSystem();
    }

    public synchronized void addListener(NodeVisitor listener) {
        connection.addListener(listener);
    }

    public synchronized void setRemoteOption(String name, String value) throws FtpException {
        connection.setRemoteOption(name, value);
    }

    /**
     * Compares the checksum of a local file with the checksum of a remote
     * file.
     *
     * @param file
     * @param key
     * @throws FtpException
     */
    public synchronized boolean verifyChecksum(File file, String key) throws FtpException {
        FileInputStream istream = null;
        try {
            istream = new FileInputStream(file);
            return matchesChecksum(istream, key);
        } catch (IOException e1) {
            throw new FtpException(e1.getMessage(), e1);
        } finally {
            IoUtils.closeQuietly(istream);
        }
    }

    /**
     * Compares the checksum of the given bytes with the checksum of a remote
     * file.
     *
     * @param bytes
     * @param key
     * @throws FtpException
     */
    public synchronized boolean verifyChecksum(byte[] bytes, String key) throws FtpException {
        return matchesChecksum(new ByteArrayInputStream(bytes), key);
    }

    public synchronized void connect() throws FtpException {
        connection.connect();
    }

    public synchronized void setPermissions(boolean permissions) throws FtpException {
        connection.setRecursive(permissions);
    }

    /**
     * Deletes a remote directory.
     *
     * @param directory
     * @param recursive
     * @throws FtpException
     */
    public synchronized void deleteDirectory(String directory, boolean recursive) throws FtpException {
        connection.setPermissions(directory, recursive);
    }

    /**
     * Deletes a remote directory. Equivalent to deleteDirectory(directory, false).
     *
     * @param directory
     * @throws FtpException
     */
    public synchronized void deleteDirectory(String directory) throws FtpException {
        deleteDirectory(directory, false);
    }

    /**
     * Deletes the specified remote file.
     *
     * @param remotePath
     * @throws FtpException
     */
    public synchronized void deleteRemote(String remotePath) throws FtpException {
        connection.deleteFile(remotePath);
    }

    public synchronized void disconnect() {
        connection.close();
    }

    /**
     * Copies the remote file to the given output stream. The output stream
     * is not closed.
     *
     * @param outputStream
     * @param file
     * @throws FtpException
     */
    public synchronized void writeTo(OutputStream outputStream, String file) throws FtpException {
        connection.setCurrentPath(file);
        try {
            connection.downloadStream(outputStream, file, 0L);
        } finally {
            connection.setCurrentPath(null);
        }
    }

    /**
     * Downloads a remote file into the local directory.
     *
     * @param localPath
     * @param remotePath
     * @throws FtpException
     */
    public synchronized File downloadFile(String localPath, String remotePath) throws FtpException {
        File file = new File(getLocalDirectory(), localPath);
        if (!isInsideLocalDirectory(file)) {
            throw new FtpException("Path is outside the local directory: " + localPath);
        }
        FtpException exception = null;
        ensureParentExists(file);
        OutputStream ostream = openOutputStream(file);
        this.connection.setLocalDirectory(file.getAbsolutePath());
        String cd = this.connection.printWorkingDirectory();
        try {
            writeTo(ostream, remotePath);
        } catch (FtpException e2) {
            exception = e2;
            throw e2;
        } finally {
            this.connection.setLocalDirectory(null);
            closeQuietly(ostream);
            if (exception == null) {
                if (isPreserveTimestamps()) {
                    if (!this.connection.isAborted()) {
                        if (!this.connection.isConnected()) {
                            this.connection.connect();
                            this.connection.login();
                            this.connection.changeDirectory(cd);
                        }
                        boolean preserved = file.setLastModified(getModifiedTime(remotePath).getTime());
                        if (preserved) {
                            if (this.connection.isDebugOutput()) {
                                this.connection.getLog().println(messages[13] + file.getAbsolutePath() + messages[8]
                                        + new Date(file.lastModified()) + "");
                            }
                        } else if (this.connection.isDebugOutput()) {
                            this.connection.getLog().println(messages[13] + file.getAbsolutePath() + messages[12]);
                        }
                    }
                }
            }
            if (exception != null) {
                // only an empty local file is removed after a failed download
                if (file.length() == 0L) {
                    file.delete();
                }
                throw exception;
            }
        }
        return file;
    }

    /**
     * Downloads a remote file into the local directory under the same name.
     *
     * @param remotePath
     * @throws FtpException
     */
    public synchronized File downloadFile(String remotePath) throws FtpException {
        return downloadFile(remotePath, remotePath);
    }

    /**
     * Downloads a remote directory and its contents into the local directory.
     *
     * @param remoteDirectory
     * @throws FtpException
     */
    public synchronized void downloadDirectory(String remoteDirectory) throws FtpException {
        String currentDirectory = getCurrentDirectory();
        enterDirectory(remoteDirectory);
        File localDir = getLocalDirectory();
        try {
            String localName = getFileName(remoteDirectory);
            if (!localName.equals(ROOT_PATH)) {
                setLocalDirectory(getOrCreateLocalDirectory(localName));
            }
            Enumeration iterator = listFiles();
            while (iterator.hasMoreElements()) {
                if (connection.isAborted()) {
                    break;
                }
                FileInfo fileInfo = (FileInfo) iterator.nextElement();
                if (!fileInfo.isDirectory()) {
                    downloadFile(fileInfo.getName());
                    continue;
                }
                if (!isRootEntry(fileInfo)) {
                    downloadDirectory(fileInfo.getName());
                }
            }
        } finally {
            enterDirectory(currentDirectory);
            setLocalDirectory(localDir);
            String s = localDir + File.separator + remoteDirectory;
            try {
                if (!isAborted()) {
                    if (isPreserveTimestamps()) {
                        if (!isConnected()) {
                            connect();
                            login();
                        }
                        File file = new File(s);
                        file.setLastModified(getModifiedTime(remoteDirectory).getTime());
                        if (connection.isDebugOutput()) {
                            connection.getLog().println(messages[4] + file.getAbsolutePath() + messages[5]);
                        }
                    }
                }
            } catch (FtpException ftpe) {
                if (connection.isDebugOutput()) {
                    connection.getLog().println(messages[4] + s + messages[6]);
                }
            } catch (Exception ex) {
                if (connection.isDebugOutput()) {
                    connection.getLog().println(messages[3] + s + messages[6]);
                }
            }
        }
    }

    /**
     * Downloads a remote directory, retrying on failure.
     *
     * @param remoteDirectory
     * @param maxRetries
     * @param verify
     * @throws FtpException
     */
    public synchronized void downloadDirectory(String remoteDirectory, int maxRetries, boolean verify) throws FtpException {
        downloadDirectory(remoteDirectory, maxRetries, 0, verify);
    }

    /**
     * Downloads a remote directory with several threads, retrying on failure.
     *
     * @param remoteDirectory
     * @param maxRetries
     * @param verify
     * @param threads
     * @throws FtpException
     */
    public void downloadDirectory(String remoteDirectory, int maxRetries, boolean verify, int threads) throws FtpException {
        downloadDirectory(remoteDirectory, maxRetries, 0, verify, threads);
    }

    /**
     * Downloads a remote directory with several threads, retrying on failure.
     *
     * @param remoteDirectory
     * @param maxRetries
     * @param delay seconds to wait before a retry
     * @param verify
     * @param threads
     * @throws FtpException
     */
    public synchronized void downloadDirectory(String remoteDirectory, int maxRetries, int delay, boolean verify, int threads) throws FtpException {
        if (threads == 0) {
            downloadDirectory(remoteDirectory, maxRetries, delay, verify);
            return;
        }
        if (threads == 1) {
            downloadDirectory(remoteDirectory, maxRetries, delay, verify);
            return;
        }
        if (threads < 0) {
            throw new FtpException(messages[2] + threads + messages[1]);
        }
        String cd = getCurrentDirectory();
        enterDirectory(remoteDirectory);
        File localDir = getLocalDirectory();
        boolean done = false;
        String localName = getFileName(remoteDirectory);
        if (!localName.equals(ROOT_PATH)) {
            setLocalDirectory(getOrCreateLocalDirectory(localName));
        }
        Vector fileList = listFilePaths(remoteDirectory);
        createLocalDirectories(listEmptyDirectories(remoteDirectory), new File(remoteDirectory));
        String currentRemote = getCurrentDirectory();
        File currentLocal = getLocalDirectory();
        for (int i = 0; i <= maxRetries; i++) {
            if (connection.isAborted()) {
                return;
            }
            try {
                downloadFilesInParallel(currentRemote, currentLocal, verify, fileList, threads);
                done = true;
            } catch (Exception e) {
                e.printStackTrace();
                stopDownloadWorkers();
                if (i >= maxRetries) {
                    throw new FtpException(e.getMessage());
                }
                if (i < maxRetries) {
                    try {
                        Thread.sleep(delay * 1000);
                    } catch (InterruptedException ie) {
                    }
                }
                disconnect();
                connect();
            }
            if (done) {
                enterDirectory(cd);
                setLocalDirectory(localDir);
                return;
            }
        }
    }

    /**
     * Downloads the given files with the given number of worker threads.
     *
     * @param remoteDirectory
     * @param localDir
     * @param verify
     * @param files
     * @param workerCount
     * @throws IOException
     * @throws FtpException
     */
    private void downloadFilesInParallel(String remoteDirectory, File localDir, boolean verify, Vector files, int workerCount) throws IOException, FtpException {
        downloadWorkers.clear();
        downloadWorkersByPath.clear();
        int count = files.size();
        Vector all = new Vector<>();
        for (int i = 0; i < workerCount; i++) {
            all.add(new Vector());
        }
        // assign the files to the workers in turn
        int k = 0;
        for (int i = 0; i < count; i++) {
            if (k >= all.size()) {
                k = 0;
            }
            Vector worker = (Vector) all.get(k);
            worker.add(files.get(i));
            all.setElementAt(worker, k++);
        }
        // create a worker for each non-empty file set
        for (int i = 0; i < all.size(); i++) {
            Vector fileSet = (Vector) all.get(i);
            if (fileSet.size() != 0) {
                LocalFileTransferThread worker = new LocalFileTransferThread(this, this, fileSet, verify, remoteDirectory, this.localDirectory);
                downloadWorkers.add(worker);
                for (int j = 0; j < fileSet.size(); j++) {
                    downloadWorkersByPath.put(fileSet.get(j).toString(), worker);
                }
            }
        }
        // start each worker
        for (int i = 0; i < downloadWorkers.size(); i++) {
            ((LocalFileTransferThread) downloadWorkers.get(i)).start();
        }
        // wait for the workers to finish or fail
        String errorMsg = null;
        boolean failed = false;
        for (int i = 0; i < downloadWorkers.size(); i++) {
            LocalFileTransferThread worker = (LocalFileTransferThread) downloadWorkers.get(i);
            if (worker.hasFailed()) {
                failed = true;
                errorMsg = worker.getErrorMessage();
            }
            if (isAborted()) {
                stopDownloadWorkers();
                break;
            }
            if (worker.isRunning()) {
                try {
                    Thread.sleep(100L);
                } catch (Exception se) {
                }
                i--;
            }
        }
        if (failed) {
            throw new FtpException(errorMsg);
        }
    }

    /**
     * Cancels the download worker that handles the given file.
     *
     * @param filename
     */
    public void cancelDownloadWorker(String filename) {
        downloadWorkersByPath.get(filename).cancel();
    }

    /**
     * Stops all the download workers.
     */
    public void stopDownloadWorkers() {
        for (int i = 0; i < downloadWorkers.size(); i++) {
            ((LocalFileTransferThread) downloadWorkers.get(i)).cancel();
        }
    }

    /**
     * Downloads a remote directory, retrying on failure.
     *
     * @param remoteDirectory
     * @param maxRetries
     * @param delay seconds to wait before a retry
     * @param verify
     * @throws FtpException
     */
    public synchronized void downloadDirectory(String remoteDirectory, int maxRetries, int delay, boolean verify) throws FtpException {
        String cd = getCurrentDirectory();
        enterDirectory(remoteDirectory);
        File localDir = getLocalDirectory();
        boolean done = false;
        String localName = getFileName(remoteDirectory);
        if (!localName.equals(ROOT_PATH)) {
            setLocalDirectory(getOrCreateLocalDirectory(localName));
        }
        Vector fileList = listFilePaths(remoteDirectory);
        createLocalDirectories(listEmptyDirectories(remoteDirectory), new File(remoteDirectory));
        String currentRemote = getCurrentDirectory();
        File currentLocal = getLocalDirectory();
        for (int i = 0; i <= maxRetries; i++) {
            if (connection.isAborted()) {
                return;
            }
            try {
                downloadFileList(currentRemote, currentLocal, verify, fileList);
                done = true;
            } catch (Exception e) {
                if (i >= maxRetries) {
                    throw new FtpException(e.getMessage());
                }
                if (i < maxRetries) {
                    try {
                        Thread.sleep(delay * 1000);
                    } catch (InterruptedException ie) {
                    }
                }
                disconnect();
                connect();
            }
            if (done) {
                enterDirectory(cd);
                setLocalDirectory(localDir);
                return;
            }
        }
    }

    /**
     * Downloads the given files one after another, removing each from the
     * list once it has been transferred.
     *
     * @param remoteDirectory
     * @param localDir
     * @param verify
     * @param files
     */
    private void downloadFileList(String remoteDirectory, File localDir, boolean verify, Vector files) throws IOException, FtpException {
        File remoteRoot = new File(remoteDirectory);
        while (files.size() > 0) {
            if (connection.isAborted()) {
                return;
            }
            enterDirectory(remoteDirectory);
            setLocalDirectory(localDir);
            String filename = (String) files.elementAt(0);
            File sourceFile = new File(filename);
            String relativeDir = FileUtils.relativeDirectory(remoteRoot, sourceFile);
            if (relativeDir != null && !relativeDir.equals("")) {
                enterDirectory(relativeDir);
                setLocalDirectory(getOrCreateLocalDirectory(relativeDir));
            }
            downloadFile(sourceFile.getName());
            File destFile = new File(getLocalDirectory() + "" + sourceFile.getName());
            if (destFile.length() > 0L) {
                if (verify) {
                    if (exists(messages[10])) {
                        String s = getCurrentDirectory();
                        if (!s.endsWith("")) {
                            if (!s.endsWith("")) {
                                s = s + "";
                            }
                        }
                        if (!verifyChecksum(destFile, s + sourceFile.getName())) {
                            throw new FtpException(messages[11]);
                        }
                    }
                }
            }
            files.remove(0);
        }
    }

    public void abort() {
        connection.abort();
    }

    /**
     * Indicates if the current operation was aborted.
     *
     * @return
     */
    public boolean isAborted() {
        return connection.isAborted();
    }

    public synchronized String readRemoteText(String filePath) throws FtpException {
        return connection.readFileContents(filePath);
    }

    /**
     * Sends a command to the server and returns its reply.
     *
     * @param command
     * @throws FtpException
     */
    public synchronized String readRemoteLine(String command) throws FtpException {
        return connection.sendCommand(command);
    }

    public synchronized void resetSession() throws FtpException {
        connection.resetAbort();
    }

    /**
     * Creates a directory on the remote server.
     *
     * @param remotePath
     * @throws FtpException
     */
    public synchronized void makeRemoteDirectory(String remotePath) throws FtpException {
        connection.makeDirectory(remotePath);
    }

    /**
     * Creates each missing directory of a path on the remote server.
     *
     * @param remotePath
     * @throws FtpException
     */
    public synchronized void createRemotePath(String remotePath) throws FtpException {
        String currentPath = getCurrentDirectory();
        if (remotePath.indexOf(currentPath) == 0) {
            // the part of the path that exists already is stripped off
            remotePath = remotePath.substring(currentPath.length());
        }
        StringTokenizer st = new StringTokenizer(remotePath, "");
        while (st.hasMoreElements()) {
            String subPath = (String) st.nextElement();
            try {
                enterDirectory(subPath);
            } catch (FtpException se) {
                try {
                    makeRemoteDirectory(subPath);
                    enterDirectory(subPath);
                } catch (FtpException ioe2) {
                    throw ioe2;
                }
            }
        }
        // change back to the original directory
        enterDirectory(currentPath);
    }

    /**
     * Returns a directory below the local directory, creating it if needed.
     *
     * @param remoteDirectory
     */
    public synchronized File getOrCreateLocalDirectory(String remoteDirectory) {
        File file = new File(getLocalDirectory(), remoteDirectory);
        if (!isInsideLocalDirectory(file)) {
            throw new IllegalArgumentException("Path is outside the local directory: " + remoteDirectory);
        }
        ensureParentExists(file);
        if (Node.MODE == 0) {
            if (!file.exists()) {
                file.mkdir();
            }
        }
        return file;
    }

    /**
     * Deletes the remote files and directories of the current directory
     * whose names match the filter.
     *
     * @param fileFilter
     * @throws FtpException
     */
    public synchronized void deleteMatchingFiles(String fileFilter) throws FtpException {
        Filter filter = createFilter(fileFilter);
        Enumeration iterator = listFiles();
        while (iterator.hasMoreElements()) {
            if (connection.isAborted()) {
                return;
            }
            FileInfo fileInfo = (FileInfo) iterator.nextElement();
            String fileInfoName = fileInfo.getName();
            if (filter.accept(fileInfoName)) {
                if (fileInfo.isDirectory()) {
                    deleteDirectory(fileInfoName);
                } else {
                    deleteRemote(fileInfoName);
                }
            }
        }
    }

    /**
     * Downloads each of the named remote files.
     *
     * @param files
     * @throws FtpException
     */
    public synchronized void downloadFiles(Enumeration files) throws FtpException {
        while (files.hasMoreElements()) {
            if (connection.isAborted()) {
                return;
            }
            String element = files.nextElement().toString();
            if (element != null) {
                downloadFile(element);
            }
        }
    }

    /**
     * Downloads the remote files of the current directory whose names match
     * the filter.
     *
     * @param filter
     * @throws FtpException
     */
    public synchronized void downloadMatchingFiles(String filter) throws FtpException {
        Filter f = createFilter(filter);
        Enumeration iterator = listFiles();
        while (iterator.hasMoreElements()) {
            if (connection.isAborted()) {
                return;
            }
            FileInfo fileInfo = (FileInfo) iterator.nextElement();
            String fileInfoName = fileInfo.getName();
            if (!fileInfo.isDirectory()) {
                if (f.accept(fileInfoName)) {
                    downloadFile(fileInfoName);
                }
            }
        }
    }

    /**
     * Uploads each of the named local files.
     *
     * @param files
     * @throws FtpException
     */
    public synchronized void uploadFiles(Enumeration files) throws FtpException {
        while (files.hasMoreElements()) {
            if (connection.isAborted()) {
                return;
            }
            String element = (String) files.nextElement();
            if (element != null) {
                uploadFile(element);
            }
        }
    }

    /**
     * Uploads the files of the local directory whose names match the filter.
     *
     * @param filter
     * @throws FtpException
     */
    public synchronized void uploadMatchingFiles(String filter) throws FtpException {
        Filter f = createFilter(filter);
        File[] files = getLocalDirectory().listFiles();
        for (int i = 0; i < files.length; i++) {
            if (connection.isAborted()) {
                return;
            }
            if (f.accept(files[i].getName())) {
                uploadFile(files[i]);
            }
        }
    }

    public synchronized String getServerInfo() throws FtpException {
        return connection.getOsName();
    }

    public synchronized void deleteCurrentDirectory() throws FtpException {
        connection.changeDirectory("..");
    }

    public synchronized void removeListener(NodeVisitor listener) {
        connection.removeListener(listener);
    }

    /**
     * Renames a remote file.
     *
     * @param from
     * @param to
     * @throws FtpException
     */
    public synchronized void renameFile(String from, String to) throws FtpException {
        connection.renameFile(from, to);
    }

    public void login() throws FtpException {
        connection.login();
    }

    /**
     * Downloads a file starting from a specific offset.
     *
     * @param sourcePath
     * @param resume
     * @throws FtpException
     */
    public synchronized File downloadFromOffset(String sourcePath, long resume) throws FtpException {
        return downloadFromOffset(sourcePath, sourcePath, resume);
    }

    /**
     * Downloads a file starting from a specific offset.
     *
     * @param sourcePath local file name
     * @param targetPath remote file name
     * @param resume
     * @throws FtpException
     */
    public synchronized File downloadFromOffset(String sourcePath, String targetPath, long resume) throws FtpException {
        if (resume == 0L) {
            return downloadFile(sourcePath, targetPath);
        }
        File file = new File(getLocalDirectory(), sourcePath);
        if (!isInsideLocalDirectory(file)) {
            throw new FtpException("Path is outside the local directory: " + sourcePath);
        }
        File tmpFile = new File(getLocalDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis() + messages[19]);
        FileOutputStream ostream = null;
        RandomAccessFile randomAccessFile = null;
        BufferedInputStream istream = null;
        try {
            ostream = new FileOutputStream(tmpFile);
            connection.setLocalDirectory(file.getAbsolutePath());
            connection.setCurrentPath(targetPath);
            connection.downloadStream(ostream, targetPath, resume);
            randomAccessFile = new RandomAccessFile(file, messages[18]);
            randomAccessFile.seek(resume);
            istream = new BufferedInputStream(new FileInputStream(tmpFile));
            byte[] content = new byte[1024 * 30];
            int read;
            while ((read = istream.read(content)) != -1) {
                randomAccessFile.write(content, 0, read);
            }
            return file;
        } catch (IOException ioe) {
            throw new FtpException(ioe.getMessage(), ioe);
        } finally {
            connection.setLocalDirectory(null);
            connection.setCurrentPath(null);
            closeQuietly(ostream);
            closeQuietly(istream);
            closeQuietly(randomAccessFile);
            tmpFile.delete();
        }
    }

    /**
     * Uploads a file starting from a specific offset.
     *
     * @param file
     * @param startOffset
     * @throws FtpException
     */
    public synchronized void uploadFromOffset(File file, long startOffset) throws FtpException {
        uploadFromOffset(file, file.getName(), startOffset);
    }

    /**
     * Uploads a file starting from a specific offset.
     *
     * @param file
     * @param filePath
     * @param startOffset
     * @throws FtpException
     */
    public synchronized void uploadFromOffset(File file, String filePath, long startOffset) throws FtpException {
        InputStream istream = openInputStream(file);
        this.connection.setLocalDirectory(file.getAbsolutePath());
        this.connection.setCurrentPath(filePath);
        boolean exception = false;
        try {
            this.connection.uploadStream(istream, filePath, false, startOffset, file.length(), false);
        } catch (FtpException ftpex) {
            exception = true;
            throw ftpex;
        } finally {
            this.connection.setLocalDirectory(null);
            this.connection.setCurrentPath(null);
            closeQuietly(istream);
            try {
                if (!exception) {
                    if (isRetryEnabled()) {
                        if (!this.connection.isAborted()) {
                            if (!this.connection.isConnected()) {
                                this.connection.connect();
                                this.connection.login();
                            }
                            Date date = new Date(file.lastModified());
                            setModifiedTime(filePath, date);
                            if (this.connection.isDebugOutput()) {
                                this.connection.getLog().println(messages[9] + filePath + messages[8] + date.toString() + "");
                            }
                        }
                    }
                }
            } catch (FtpException ftpex2) {
                if (this.connection.isDebugOutput()) {
                    this.connection.getLog().println(messages[9] + filePath + messages[7]);
                }
            }
        }
    }

    /**
     * Uploads a local file starting from a specific offset.
     *
     * @param file
     * @param startOffset
     * @throws FtpException
     */
    public synchronized void uploadResume(String file, long startOffset) throws FtpException {
        uploadResume(file, file, startOffset);
    }

    /**
     * Uploads a local file starting from a specific offset.
     *
     * @param file
     * @param path
     * @param startOffset
     * @throws FtpException
     */
    public synchronized void uploadResume(String file, String path, long startOffset) throws FtpException {
        uploadFromOffset(new File(getLocalDirectory(), file), path, startOffset);
    }

    /**
     * Uploads the given file under the given remote path. A directory is
     * uploaded with its contents.
     *
     * @param file
     * @param path
     * @param resume
     * @throws FtpException
     */
    public synchronized void uploadFile(File file, String path, boolean resume) throws FtpException {
        boolean exception = false;
        if (!file.isFile()) {
            uploadDirectory(file);
            return;
        }
        InputStream istream = openInputStream(file);
        this.connection.setLocalDirectory(file.getAbsolutePath());
        this.connection.setCurrentPath(path);
        String directory = this.connection.printWorkingDirectory();
        try {
            this.connection.uploadStream(istream, path, resume, 0L, file.length(), false);
        } catch (FtpException ftpe) {
            exception = true;
            throw ftpe;
        } finally {
            this.connection.setLocalDirectory(null);
            this.connection.setCurrentPath(null);
            closeQuietly(istream);
            try {
                if (!exception) {
                    if (this.connection.isRetryEnabled()) {
                        if (!this.connection.isAborted()) {
                            if (!this.connection.isConnected()) {
                                this.connection.connect();
                                this.connection.login();
                                this.connection.changeDirectory(directory);
                            }
                            Date date = new Date(file.lastModified());
                            this.connection.setModifiedDate(path, date);
                            if (this.connection.isDebugOutput()) {
                                this.connection.getLog().println(messages[9] + path + messages[8] + date.toString() + "");
                            }
                        }
                    }
                }
            } catch (FtpException ftpex2) {
                try {
                    Date date = new Date(file.lastModified());
                    this.connection.setCreatedDate(path, date);
                    if (this.connection.isDebugOutput()) {
                        this.connection.getLog().println(messages[9] + path + messages[8] + date.toString() + "");
                    }
                } catch (FtpException ftpex3) {
                    if (this.connection.isDebugOutput()) {
                        this.connection.getLog().println(messages[9] + path + messages[7]);
                    }
                }
            }
        }
    }

    /**
     * Uploads the given input stream under the given remote path.
     *
     * @param inputStream
     * @param path
     * @param resume
     * @throws FtpException
     */
    public synchronized void uploadStream(InputStream inputStream, String path, boolean resume) throws FtpException {
        this.connection.setLocalDirectory(null);
        this.connection.setCurrentPath(path);
        int available;
        try {
            available = inputStream.available();
        } catch (IOException ioe) {
            available = -1;
        }
        try {
            this.connection.uploadStream(inputStream, path, resume, 0L, available, false);
        } finally {
            this.connection.setLocalDirectory(null);
            this.connection.setCurrentPath(null);
        }
    }

    /**
     * Uploads the given input stream under the given remote path.
     *
     * @param inputStream
     * @param path
     */
    public synchronized void uploadStream(InputStream inputStream, String path) throws FtpException {
        uploadStream(inputStream, path, false);
    }

    /**
     * Uploads a file under its own name.
     *
     * @param file
     * @param resume
     */
    public synchronized void uploadFile(File file, boolean resume) throws FtpException {
        uploadFile(file, file.getName(), resume);
    }

    /**
     * Uploads a file under the given remote path.
     *
     * @param file
     * @param path
     */
    public synchronized void uploadFile(File file, String path) throws FtpException {
        uploadFile(file, path, false);
    }

    /**
     * Uploads a file under its own name.
     *
     * @param file
     */
    public synchronized void uploadFile(File file) throws FtpException {
        uploadFile(file, false);
    }

    /**
     * Uploads a file under a temporary name formed with the given suffix,
     * then replaces the remote file of the same name with it. Without a
     * suffix the file is uploaded directly.
     *
     * @param suffix
     * @param file
     */
    public synchronized void uploadNamed(String suffix, File file) throws FtpException {
        if (!StringUtils.hasText(suffix)) {
            uploadFile(file, false);
            return;
        }
        String destinationFile;
        if (suffix.startsWith("")) {
            destinationFile = file.getName() + suffix;
        } else {
            destinationFile = file.getName() + "" + suffix;
        }
        String currentDirectory = getCurrentDirectory();
        uploadFile(file, destinationFile);
        boolean connected = isConnected();
        if (!connected) {
            connect();
            login();
            enterDirectory(currentDirectory);
        }
        if (!connection.isAborted()) {
            String localName = file.getName();
            try {
                deleteRemote(localName);
            } catch (FtpException ftpe2) {
            }
            renameFile(destinationFile, localName);
        }
    }

    /**
     * Uploads a file of the local directory under the given remote path.
     *
     * @param file
     * @param path
     * @param resume
     */
    public synchronized void uploadFile(String file, String path, boolean resume) throws FtpException {
        uploadFile(new File(getLocalDirectory(), file), path, resume);
    }

    /**
     * Uploads a file of the local directory under the given remote path.
     *
     * @param file
     * @param path
     */
    public synchronized void uploadFile(String file, String path) throws FtpException {
        uploadFile(file, path, false);
    }

    /**
     * Uploads a file of the local directory under its own name.
     *
     * @param file
     * @param resume
     */
    public synchronized void uploadFile(String file, boolean resume) throws FtpException {
        uploadFile(file, file, resume);
    }

    /**
     * Uploads a file of the local directory under its own name.
     *
     * @param file
     */
    public synchronized void uploadFile(String file) throws FtpException {
        uploadFile(file, false);
    }

    /**
     * Uploads a byte array to the server.
     *
     * @param bytes
     * @param path
     * @param resume
     */
    public synchronized void uploadBytes(byte[] bytes, String path, boolean resume) throws FtpException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        connection.setCurrentPath(path);
        try {
            connection.uploadStream(inputStream, path, resume, 0L, bytes.length, false);
        } finally {
            connection.setCurrentPath(null);
            closeQuietly(inputStream);
        }
    }

    /**
     * Uploads a byte array to the server.
     *
     * @param bytes
     * @param path
     */
    public synchronized void uploadBytes(byte[] bytes, String path) throws FtpException {
        uploadBytes(bytes, path, false);
    }

    /**
     * Uploads a local directory and its contents.
     *
     * @param directory
     */
    public synchronized void uploadDirectory(File directory) throws FtpException {
        uploadDirectory(directory, null);
    }

    /**
     * Uploads a local directory and its contents into a remote directory of
     * the same name, which is created if it does not exist.
     *
     * @param directory
     * @param suffix temporary suffix passed to {@link #uploadNamed(String, File)}
     */
    public synchronized void uploadDirectory(File directory, String suffix) throws FtpException {
        FtpException exception = null;
        String currentDirectory = getCurrentDirectory();
        if (!directory.exists()) {
            throw new FtpException(messages[17] + directory.getAbsolutePath() + messages[16]);
        }
        try {
            makeRemoteDirectory(directory.getName());
        } catch (FtpException ioe) {
        }
        enterDirectory(directory.getName());
        File localDir = getLocalDirectory();
        setLocalDirectory(directory);
        try {
            Enumeration files = listLocalFiles();
            while (files.hasMoreElements()) {
                if (connection.isAborted()) {
                    break;
                }
                File file = (File) files.nextElement();
                if (file.isFile()) {
                    uploadNamed(suffix, file);
                    continue;
                }
                if (!isRootFile(file)) {
                    uploadDirectory(file, suffix);
                }
            }
        } catch (FtpException ioe) {
            exception = ioe;
        } finally {
            enterDirectory(currentDirectory);
            setLocalDirectory(localDir);
            try {
                if (isRetryEnabled()) {
                    if (!isAborted()) {
                        if (!isConnected()) {
                            connect();
                            login();
                        }
                        Date date = new Date(directory.lastModified());
                        setModifiedTime(directory.getName(), date);
                        if (connection.isDebugOutput()) {
                            connection.getLog().println(messages[15] + directory.getName() + messages[8] + date.toString() + "");
                        }
                    }
                }
            } catch (Exception e) {
                if (connection.isDebugOutput()) {
                    connection.getLog().println(messages[15] + directory.getName() + messages[6]);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Uploads a local directory, retrying on failure.
     *
     * @param directory
     * @param retryCount
     * @param verify
     */
    public synchronized void uploadDirectory(File directory, int retryCount, boolean verify) throws FtpException {
        uploadDirectory(directory, retryCount, 0, verify, null);
    }

    /**
     * Uploads a local directory, retrying on failure.
     *
     * @param directory
     * @param maxRetries
     * @param delay seconds to wait before a retry
     * @param verify
     * @param suffix
     * @throws FtpException
     */
    public synchronized void uploadDirectory(File directory, int maxRetries, int delay, boolean verify, String suffix) throws FtpException {
        String cd = getCurrentDirectory();
        if (!directory.exists()) {
            throw new FtpException(messages[17] + directory.getAbsolutePath() + messages[16]);
        }
        boolean done = false;
        try {
            makeRemoteDirectory(directory.getName());
        } catch (FtpException ex) {
        }
        enterDirectory(directory.getName());
        File localDir = getLocalDirectory();
        setLocalDirectory(directory);
        Vector fileList = FileUtils.listFilePaths(directory);
        String currentRemote = getCurrentDirectory();
        createRemoteParents(FileUtils.listDirectories(directory), directory);
        for (int i = 0; i <= maxRetries; i++) {
            if (connection.isAborted()) {
                return;
            }
            try {
                uploadFileList(currentRemote, verify, suffix, fileList, directory);
                done = true;
            } catch (Exception e) {
                if (i >= maxRetries) {
                    throw new FtpException(e.getMessage());
                }
                try {
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException ie) {
                }
                disconnect();
                connect();
            }
            if (done) {
                enterDirectory(cd);
                setLocalDirectory(localDir);
                return;
            }
        }
    }

    /**
     * Uploads a local directory with several threads, retrying on failure.
     *
     * @param directory
     * @param maxRetries
     * @param verify
     * @param suffix
     * @param threads
     * @throws FtpException
     */
    public synchronized void uploadDirectory(File directory, int maxRetries, boolean verify, String suffix, int threads) throws FtpException {
        uploadDirectory(directory, maxRetries, 0, verify, suffix, threads);
    }

    /**
     * Uploads a local directory with several threads, retrying on failure.
     *
     * @param directory
     * @param maxRetries
     * @param delay seconds to wait before a retry
     * @param verify
     * @param suffix
     * @param threads
     * @throws FtpException
     */
    public synchronized void uploadDirectory(File directory, int maxRetries, int delay, boolean verify, String suffix, int threads) throws FtpException {
        if (threads == 0) {
            uploadDirectory(directory, maxRetries, delay, verify, suffix);
            return;
        }
        if (threads == 1) {
            uploadDirectory(directory, maxRetries, delay, verify, suffix);
            return;
        }
        if (threads < 0) {
            throw new FtpException(messages[2] + threads + messages[1]);
        }
        String cd = getCurrentDirectory();
        if (!directory.exists()) {
            throw new FtpException(messages[17] + directory.getAbsolutePath() + messages[16]);
        }
        boolean done = false;
        try {
            makeRemoteDirectory(directory.getName());
        } catch (FtpException ex) {
        }
        enterDirectory(directory.getName());
        File localDir = getLocalDirectory();
        setLocalDirectory(directory);
        Vector fileList = FileUtils.listFilePaths(directory);
        String currentRemote = getCurrentDirectory();
        createRemoteParents(FileUtils.listDirectories(directory), directory);
        for (int i = 0; i <= maxRetries; i++) {
            if (connection.isAborted()) {
                return;
            }
            try {
                uploadFilesInParallel(currentRemote, verify, suffix, fileList, directory, threads);
                done = true;
            } catch (Exception e) {
                e.printStackTrace();
                stopUploadWorkers();
                if (i >= maxRetries) {
                    throw new FtpException(e.getMessage());
                }
                try {
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException ie) {
                }
                disconnect();
                connect();
            }
            if (done) {
                enterDirectory(cd);
                setLocalDirectory(localDir);
                return;
            }
        }
    }

    /**
     * Uploads the given files with the given number of worker threads.
     *
     * @param remoteDirectory
     * @param verify
     * @param suffix
     * @param files
     * @param sourceRoot
     * @param workerCount
     * @throws FtpException
     * @throws IOException
     */
    private void uploadFilesInParallel(String remoteDirectory, boolean verify, String suffix, Vector files, File sourceRoot, int workerCount) throws FtpException, IOException {
        uploadWorkers.clear();
        uploadWorkersByPath.clear();
        int count = files.size();
        Vector all = new Vector<>();
        for (int i = 0; i < workerCount; i++) {
            all.add(new Vector());
        }
        // assign the files to the workers in turn
        int k = 0;
        for (int i = 0; i < count; i++) {
            if (k >= all.size()) {
                k = 0;
            }
            Vector worker = (Vector) all.get(k);
            worker.add(files.get(i));
            all.setElementAt(worker, k++);
        }
        // create a worker for each non-empty file set
        for (int i = 0; i < all.size(); i++) {
            Vector fileSet = (Vector) all.get(i);
            if (fileSet.size() != 0) {
                DirectoryTransferThread worker = new DirectoryTransferThread(this, this, suffix, fileSet, remoteDirectory, sourceRoot, verify);
                uploadWorkers.add(worker);
                for (int j = 0; j < fileSet.size(); j++) {
                    uploadWorkersByPath.put(fileSet.get(j).toString(), worker);
                }
            }
        }
        // start each worker
        for (int i = 0; i < uploadWorkers.size(); i++) {
            ((DirectoryTransferThread) uploadWorkers.get(i)).start();
        }
        // wait for the workers to finish or fail
        String errorMsg = null;
        boolean failed = false;
        for (int i = 0; i < uploadWorkers.size(); i++) {
            DirectoryTransferThread worker = (DirectoryTransferThread) uploadWorkers.get(i);
            if (worker.hasFailed()) {
                failed = true;
                errorMsg = worker.getErrorMessage();
            }
            if (isAborted()) {
                stopUploadWorkers();
                break;
            }
            if (worker.isRunning()) {
                try {
                    Thread.sleep(100L);
                } catch (Exception se) {
                }
                i--;
            }
        }
        if (failed) {
            throw new FtpException(errorMsg);
        }
    }

    /**
     * Cancels the upload worker that handles the given file.
     *
     * @param filename
     */
    public void cancelUploadWorker(String filename) {
        uploadWorkersByPath.get(filename).cancel();
    }

    /**
     * Stops all the upload workers.
     */
    public void stopUploadWorkers() {
        for (int i = 0; i < uploadWorkers.size(); i++) {
            ((DirectoryTransferThread) uploadWorkers.get(i)).cancel();
        }
    }

    /**
     * Uploads the given files one after another, removing each from the
     * list once it has been handled.
     *
     * @param remoteDirectory
     * @param verify
     * @param suffix
     * @param files
     * @param sourceRoot
     */
    private void uploadFileList(String remoteDirectory, boolean verify, String suffix, Vector files, File sourceRoot) throws FtpException, IOException {
        while (files.size() > 0) {
            if (connection.isAborted()) {
                return;
            }
            enterDirectory(remoteDirectory);
            String filename = (String) files.elementAt(0);
            File sourceFile = new File(filename);
            String relativeDir = FileUtils.relativeDirectory(sourceRoot, sourceFile);
            if (relativeDir != null && !relativeDir.equals("")) {
                makeDirectoryPath(relativeDir);
            }
            if (sourceFile.isFile()) {
                uploadNamed(suffix, sourceFile);
                if (sourceFile.length() > 0L) {
                    if (verify) {
                        if (exists(messages[10])) {
                            String s = getCurrentDirectory();
                            if (!s.endsWith("")) {
                                if (!s.endsWith("")) {
                                    s = s + "";
                                }
                            }
                            if (!verifyChecksum(sourceFile, s + sourceFile.getName())) {
                                throw new FtpException(messages[11]);
                            }
                            files.remove(filename);
                        } else {
                            files.remove(filename);
                        }
                    } else {
                        files.remove(filename);
                    }
                } else {
                    files.remove(filename);
                }
            } else {
                files.remove(filename);
            }
        }
    }

    public synchronized String readText(String filePath) throws FtpException {
        return readText(filePath, true);
    }

    public synchronized String readText(String filePath, boolean formatPath) throws FtpException {
        return readText(new File(filePath), formatPath);
    }

    public synchronized String readText(File file) throws FtpException {
        return readText(file, true);
    }

    /**
     * Passes the content of a local file to the connection, under the file's
     * name when formatPath is set.
     *
     * @param file
     * @param formatPath
     * @return
     * @throws FtpException
     */
    public synchronized String readText(File file, boolean formatPath) throws FtpException {
        InputStream istream = openInputStream(file);
        if (formatPath) {
            return readText(istream, file.getName());
        }
        return readText(istream, null);
    }

    /**
     * Passes the given stream to the connection and closes it afterwards.
     *
     * @param inputStream
     * @param path
     * @return
     * @throws FtpException
     */
    public synchronized String readText(InputStream inputStream, String path) throws FtpException {
        connection.setCurrentPath(path);
        try {
            return connection.storeFile(inputStream, path);
        } finally {
            closeQuietly(inputStream);
            connection.setCurrentPath(null);
        }
    }

    /**
     * Whether a FileInfo entry represents one of the special directory
     * entries.
     *
     * @param info
     * @return
     */
    private static boolean isRootEntry(FileInfo info) {
        String name = info.getName();
        if (name.equals("")) {
            return true;
        }
        return name.equals(ROOT_PATH);
    }

    /**
     * Whether a local file represents one of the special directory entries.
     *
     * @param file
     * @return
     */
    private static boolean isRootFile(File file) {
        String name = file.getName();
        if (name.equals("")) {
            return true;
        }
        return name.equals(ROOT_PATH);
    }

    /**
     * Retrieves the last name component of a path.
     *
     * @param path
     * @return
     */
    private static String getFileName(String path) {
        String pathStr = path.trim();
        if (pathStr.equals("")) {
            return pathStr;
        }
        if (pathStr.equals("")) {
            return pathStr;
        }
        if (pathStr.endsWith("")) {
            pathStr = pathStr.substring(0, pathStr.length() - 1);
        } else if (pathStr.endsWith("")) {
            pathStr = pathStr.substring(0, pathStr.length() - 1);
        }
        if (pathStr.indexOf("") != -1) {
            return pathStr.substring(pathStr.lastIndexOf("") + 1);
        }
        if (pathStr.indexOf("") != -1) {
            return pathStr.substring(pathStr.lastIndexOf("") + 1);
        }
        return pathStr;
    }

    /**
     * Returns an input stream on the file.
     *
     * @param file
     * @return
     * @throws FtpException
     */
    private static InputStream openInputStream(File file) throws FtpException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException fnfe) {
            throw new FtpException(fnfe.getMessage(), fnfe);
        }
    }

    /**
     * Whether the given remote directory holds only special entries.
     *
     * @param fi
     * @return
     * @throws FtpException
     */
    private boolean isDirectoryEmpty(FileInfo fi) throws FtpException {
        boolean result = true;
        String cd = getCurrentDirectory();
        enterDirectory(fi.getName());
        Enumeration files = listFiles();
        while (files.hasMoreElements()) {
            if (!isRootEntry((FileInfo) files.nextElement())) {
                result = false;
                break;
            }
        }
        enterDirectory(cd);
        return result;
    }

    /**
     * Returns an output stream on the file.
     *
     * @param file
     * @return
     * @throws FtpException
     */
    private static OutputStream openOutputStream(File file) throws FtpException {
        try {
            return new FileOutputStream(file);
        } catch (IOException ioe) {
            throw new FtpException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Returns the paths of the empty directories below the current remote
     * directory. This method is recursive.
     *
     * @param remoteRoot
     * @return
     * @throws FtpException
     */
    private Vector listEmptyDirectories(String remoteRoot) throws FtpException {
        Vector files = new Vector<>();
        Enumeration iterator = listFiles();
        if (!remoteRoot.endsWith("")) {
            if (!remoteRoot.endsWith("")) {
                remoteRoot = remoteRoot + "";
            }
        }
        while (iterator.hasMoreElements()) {
            FileInfo fileInfo = (FileInfo) iterator.nextElement();
            if (fileInfo.isDirectory()) {
                if (!isRootEntry(fileInfo)) {
                    if (isDirectoryEmpty(fileInfo)) {
                        files.add(remoteRoot + fileInfo.getName());
                    } else {
                        String cd = getCurrentDirectory();
                        enterDirectory(fileInfo.getName());
                        files.addAll(listEmptyDirectories(remoteRoot + fileInfo.getName()));
                        enterDirectory(cd);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Counts the files below a remote path.
     *
     * @param remotePath
     */
    public synchronized int countFiles(String remotePath) {
        int countFiles = 0;
        try {
            String currentDirectory = getCurrentDirectory();
            enterDirectory(remotePath);
            countFiles = listFilePaths("").size();
            enterDirectory(currentDirectory);
            return countFiles;
        } catch (FtpException ioe) {
            return countFiles;
        }
    }

    /**
     * Returns the total size of the files below a remote path.
     *
     * @param remotePath
     */
    public synchronized long totalSize(String remotePath) {
        long countSize = 0L;
        try {
            String currentDirectory = getCurrentDirectory();
            enterDirectory(remotePath);
            Vector fileList = listFilePaths("");
            for (int i = 0; i < fileList.size(); i++) {
                countSize += getFileSize(fileList.elementAt(i).toString());
            }
            enterDirectory(currentDirectory);
            return countSize;
        } catch (FtpException ioe) {
            return countSize;
        }
    }

    /**
     * Returns the paths of all the files below the current remote directory.
     * This method is recursive.
     *
     * @param remoteRoot
     * @throws FtpException
     */
    public synchronized Vector listFilePaths(String remoteRoot) throws FtpException {
        Enumeration iterator = listFiles();
        Vector files = new Vector<>();
        String cdFullDir = getCurrentDirectory();
        if (!cdFullDir.endsWith("")) {
            if (!cdFullDir.endsWith("")) {
                cdFullDir = cdFullDir + "";
            }
        }
        while (iterator.hasMoreElements()) {
            FileInfo fileInfo = (FileInfo) iterator.nextElement();
            if (fileInfo.isDirectory()) {
                if (!isRootEntry(fileInfo)) {
                    String cd = getCurrentDirectory();
                    enterDirectory(fileInfo.getName());
                    files.addAll(listFilePaths(cdFullDir));
                    enterDirectory(cd);
                }
            } else {
                files.add(cdFullDir + fileInfo.getName());
            }
        }
        return files;
    }

    /**
     * Returns the FileInfo objects of all the files below the current remote
     * directory. This method is recursive.
     *
     * @throws FtpException
     */
    public synchronized Vector<FileInfo> listEntries(String currentPath) throws FtpException {
        Enumeration iterator = listFiles();
        Vector entries = new Vector<>();
        String currentDirectory = getCurrentDirectory();
        if (!currentDirectory.endsWith("")) {
            if (!currentDirectory.endsWith("")) {
                currentDirectory = currentDirectory + "";
            }
        }
        while (iterator.hasMoreElements()) {
            FileInfo fileInfo = (FileInfo) iterator.nextElement();
            if (fileInfo.isDirectory()) {
                if (!isRootEntry(fileInfo)) {
                    String cd = getCurrentDirectory();
                    enterDirectory(fileInfo.getName());
                    entries.addAll(listEntries(currentDirectory));
                    enterDirectory(cd);
                }
            } else {
                entries.add(fileInfo);
            }
        }
        return entries;
    }

    /**
     * Quiet close of an input stream.
     *
     * @param inputStream
     */
    private static void closeQuietly(InputStream inputStream) {
        if (Node.MODE == 0) {
            if (inputStream == null) {
                return;
            }
        }
        try {
            inputStream.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Quiet close of an output stream.
     *
     * @param outputStream
     */
    private static void closeQuietly(OutputStream outputStream) {
        if (Node.MODE == 0) {
            if (outputStream == null) {
                return;
            }
        }
        try {
            outputStream.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Quiet close of a random access file.
     *
     * @param randomAccessFile
     */
    private static void closeQuietly(RandomAccessFile randomAccessFile) {
        if (Node.MODE == 0) {
            if (randomAccessFile == null) {
                return;
            }
        }
        try {
            randomAccessFile.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the given local directories on the remote host.
     *
     * @param directories
     * @param sourceRoot
     * @throws FtpException
     */
    private void createRemoteParents(Vector directories, File sourceRoot) throws FtpException {
        try {
            Enumeration iterator = directories.elements();
            String cdFullDir = getCurrentDirectory();
            if (!cdFullDir.endsWith("")) {
                if (!cdFullDir.endsWith("")) {
                    cdFullDir = cdFullDir + "";
                }
            }
            while (iterator.hasMoreElements()) {
                String currentPath = (String) iterator.nextElement();
                makeDirectoryPath(FileUtils.relativePath(sourceRoot, new File(currentPath), false));
                enterDirectory(cdFullDir);
            }
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage());
        }
    }

    /**
     * Creates the given directories below the local directory.
     *
     * @param directories
     * @param sourceRoot
     * @throws FtpException
     */
    private void createLocalDirectories(Vector directories, File sourceRoot) throws FtpException {
        Enumeration iterator = directories.elements();
        while (iterator.hasMoreElements()) {
            String currentPath = (String) iterator.nextElement();
            File currentFile = new File(currentPath);
            String newDestinationFile;
            try {
                newDestinationFile = FileUtils.relativePath(sourceRoot, currentFile, false);
            } catch (IOException ioe) {
                throw new FtpException(ioe.getMessage());
            }
            if (newDestinationFile != null) {
                if (!newDestinationFile.equals("")) {
                    getOrCreateLocalDirectory(newDestinationFile);
                }
            }
        }
    }

    /**
     * Creates each directory of a path on the remote host and enters it.
     *
     * @param directoryPath
     * @throws FtpException
     */
    private void makeDirectoryPath(String directoryPath) throws FtpException {
        File path = new File(directoryPath);
        if (path.getParent() != null) {
            makeDirectoryPath(path.getParent());
        }
        String name = path.getName();
        try {
            if (name != null && !name.equals("")) {
                makeRemoteDirectory(name);
            }
        } catch (FtpException ioe) {
        }
        enterDirectory(name);
    }

    /**
     * Computes a checksum value for a stream.
     *
     * @param inputStream
     * @throws FtpException
     */
    private String computeChecksum(InputStream inputStream) throws FtpException {
        try {
            return Long.toHexString(new ChecksumCalculator().calculate(inputStream, inputStream.available()));
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Computes a checksum value for a file.
     *
     * @param file
     * @throws FtpException
     */
    public String computeChecksum(File file) throws FtpException {
        FileInputStream istream = null;
        try {
            istream = new FileInputStream(file);
            return computeChecksum(istream);
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            IoUtils.closeQuietly(istream);
        }
    }

    /**
     * Returns the checksum reported by the server for a remote file.
     *
     * @param path
     * @throws FtpException
     */
    public String getRemoteToken(String path) throws FtpException {
        if (exists(messages[10])) {
            String command = messages[20] + path;
            String reply;
            try {
                reply = readRemoteLine(command);
            } catch (FtpException se) {
                // retried with a rewritten argument when it contains a space
                int index = command.indexOf(" ");
                String argument = command.substring(index + 1, command.length());
                if (argument.indexOf(" ") == -1) {
                    throw se;
                }
                reply = readRemoteLine(command.substring(0, index + 1) + "" + command.substring(index + 1, command.length()) + "");
            }
            StringTokenizer tokens = new StringTokenizer(reply);
            tokens.nextToken();
            return tokens.nextToken();
        }
        throw new FtpException(messages[21]);
    }

    /**
     * Compares a local checksum with a remote checksum.
     *
     * @param istream
     * @param key
     * @throws FtpException
     */
    private boolean matchesChecksum(InputStream istream, String key) throws FtpException {
        try {
            return computeChecksum(istream).equalsIgnoreCase(getRemoteToken(key));
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Whether the given file lies within the local directory.
     *
     * @param file
     * @return
     */
    private boolean isInsideLocalDirectory(File file) {
        try {
            String basePath = getLocalDirectory().getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath)) {
                return true;
            }
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ensures that the parent path for the given file exists.
     *
     * @param file
     */
    private void ensureParentExists(File file) {
        String parent = file.getParent();
        File parentFile = new File(parent);
        boolean exists = parentFile.exists();
        if (Node.MODE == 0 && !exists) {
            ensureParentExists(parentFile);
            parentFile.mkdir();
        }
    }

    /**
     * Initialises the local directory to the working directory.
     */
    private void initLocalDirectory() {
        synchronized (this) {
            File startDir = new File("");
            String local = "";
            try {
                local = startDir.getCanonicalPath().replace('\\', '/');
            } catch (IOException iox) {
            }
            localDirectory = new File(local);
        }
    }

    /**
     * Creates a name filter for the given expression; an empty expression
     * accepts every name.
     *
     * @param filter
     */
    private Filter createFilter(String filter) throws FtpException {
        try {
            return StringUtils.hasText(filter) ? filterFactory.create(filter) : new AllFilter();
        } catch (Exception x) {
            throw new FtpException(x.getMessage(), x);
        }
    }

    /**
     * Uploads a local file under a name the server makes unique (STOU).
     *
     * @return the name the server stored it under
     */
    public synchronized String uploadUniqueFile(String file) throws FtpException {
        return uploadUniqueFile(new File(getLocalDirectory(), file));
    }

    public synchronized String uploadUniqueFile(File file) throws FtpException {
        try (InputStream istream = new FileInputStream(file)) {
            return uploadUniqueStream(istream, file.getName());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public synchronized String uploadUniqueStream(InputStream inputStream, String name) throws FtpException {
        return connection.uploadStream(inputStream, name, false, 0L, -1L, true);
    }

    /**
     * Returns the text as the server reads it in the path encoding.
     */
    public String encode(String text) throws FtpException {
        try {
            String encoding = getPathEncoding();
            return encoding == null ? text : new String(text.getBytes(encoding), "ISO-8859-1");
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    static FtpClient connectionOf(FileTransferClient client) {
        return client.connection;
    }

    static void createRemoteDirectories(FileTransferClient client, String path) throws FtpException {
        client.makeDirectoryPath(path);
    }
}
