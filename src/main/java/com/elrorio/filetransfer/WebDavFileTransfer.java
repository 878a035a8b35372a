package com.elrorio.filetransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.webdav.lib.WebdavListener;
import org.apache.webdav.lib.WebdavProgressEvent;

import com.elrorio.stubs.webdav.PutMethod;
import com.elrorio.stubs.webdav.WebdavResource;

import com.elrorio.util.Assertions;
import com.elrorio.util.Timeout;
import com.elrorio.util.DirectoryEnumerator;
import com.elrorio.util.FileUtils;
import com.elrorio.util.IoUtils;
import com.elrorio.util.Preconditions;
import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.AcceptAllFilter;
import com.elrorio.util.filter.MatchAllFilterFactory;
import com.elrorio.util.filter.NameFilter;
import com.elrorio.util.filter.NameFilterFactory;

public class WebDavFileTransfer implements FileTransfer, WebdavListener {

    private static final String emptyText = "";
    private static final String reservedDirName;
    private static final String blankText = "";
    private static final int DEBUG_LEVEL = 3;
    private static final NameFilterFactory NAME_FILTER_FACTORY;
    private static final Timeout DEFAULT_TIMEOUT;

    private String hostname;
    private Timeout timeout;
    private final CertificateStore certificateStore;
    private String username;
    private String password;
    private boolean debug;
    private PrintStream debugStream;
    private File localDir;
    private String basePath;
    private Set<FileTransferListener> listeners;
    private WebdavResource resource;
    private boolean connected;
    private File currentFile;
    private PutMethod putMethod;
    private Vector downloadThreads;
    private Vector uploadThreads;
    private HashMap<String, DownloadThread> downloadThreadsByPath;
    private HashMap<String, UploadThread2> uploadThreadsByPath;
    private String previousDir;
    private volatile boolean abortRequested;
    private static final String[] messages;

    static {
        reservedDirName = decode("");
        messages = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
        NAME_FILTER_FACTORY = new MatchAllFilterFactory();
        DEFAULT_TIMEOUT = Timeout.ofSeconds(30L);
    }

    /**
     * Reverses the XOR obfuscation applied to the string constants.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public WebDavFileTransfer() {
        this(null);
    }

    public WebDavFileTransfer(String hostname) {
        this(hostname, null, null);
    }

    public WebDavFileTransfer(String hostname, String username, String password) {
        this(hostname, DEFAULT_TIMEOUT, new CertificateStore(), username, password, false, null,
             new File(emptyText), emptyText, Collections.<FileTransferListener>emptySet());
    }

    public WebDavFileTransfer(String hostname, Timeout timeout, CertificateStore certificateStore, String username,
                              String password, boolean debug, PrintStream debugStream, File localDir, String basePath,
                              Set<FileTransferListener> listeners) {
        this.hostname = hostname;
        this.timeout = timeout;
        this.certificateStore = certificateStore;
        this.username = username;
        this.password = password;
        this.debug = debug;
        this.debugStream = debugStream;
        this.localDir = localDir;
        this.basePath = basePath;
        this.listeners = new CopyOnWriteArraySet<FileTransferListener>(listeners);
        downloadThreads = new Vector();
        uploadThreads = new Vector();
        downloadThreadsByPath = new HashMap<String, DownloadThread>();
        uploadThreadsByPath = new HashMap<String, UploadThread2>();
        previousDir = emptyText;
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setAscii() {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setAuto(boolean auto) {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setBinary() {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setBlockTransferSize(int transferSize) {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public int getBlockTransferSize() {
        throw new UnsupportedOperationException(messages[21]);
    }

    /**
     * This method returns true if the connection to the host is open. Otherwise it returns false.
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * This method enables or disables debugging.
     */
    @Override
    public void setDebug(boolean debug) {
        boolean m = FileTransferEvent.flag;
        this.debug = debug;
        if (!m ? resource == null : m) {
            return;
        }
        if (!m ? !connected : m) {
            return;
        }
        resource.setDebug(DEBUG_LEVEL);
    }

    /**
     * This method returns true if debugging is enabled.
     */
    @Override
    public boolean getDebug() {
        return debug;
    }

    /**
     * This method sets the stream used for debug output and redirects System.out to it.
     */
    @Override
    public void setDebugStream(PrintStream debugStream) {
        System.setOut(debugStream);
        this.debugStream = debugStream;
    }

    @Override
    public PrintStream getDebugStream() {
        return debugStream;
    }

    /**
     * This method changes the current remote directory and fires an event to any registered listeners notifying them of
     * the change.
     */
    @Override
    public void setDir(String dir) throws FileTransferException {
        String absoluteDir = getAbsoluteDir();
        try {
            if (!dir.startsWith("/")) {
                dir = absoluteDir + dir + "/";
            }
            if (!dir.startsWith(basePath)) {
                dir = basePath + dir;
            }
            if (!dir.endsWith("/")) {
                dir = dir + "/";
            }
            resource.setPath(dir);
            fireEvent(new FileTransferChangeDirEvent(this, getDir()));
        } catch (Exception e) {
            try {
                resource.setPath(absoluteDir);
            } catch (IOException ignored) {
            }
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * This method indicates the current remote directory.
     */
    @Override
    public String getDir() {
        boolean m = FileTransferEvent.flag;
        String dir = resource.getPath();
        if (!m ? dir.startsWith(basePath) : m) {
            dir = dir.substring(basePath.length());
        }
        if (!m ? !dir.endsWith("/") : m) {
            dir += "/";
        }
        if (!m ? !dir.startsWith("/") : m) {
            dir = "/" + dir;
        }
        return dir;
    }

    /**
     * This method returns an enumeration containing a list of remote files that match the specified selection filter.
     */
    @Override
    public Enumeration getDirListing(String filter) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        NameFilter nameFilter = getNameFilter(filter);
        Vector files = new Vector();
        try {
            WebdavResource[] resources = resource.listWebdavResources();
            for (int i = 0; !m ? i < resources.length : m; i++) {
                WebdavResource entry = resources[i];
                if (!m ? nameFilter.accepts(entry.getName()) : m) {
                    files.addElement(toRemoteFile(entry));
                }
                entry.close();
                if (m) {
                    break;
                }
            }
            return files.elements();
        } catch (Exception e) {
            throw new FileTransferException(e);
        }
    }

    /**
     * This method returns a list of remote files (as an enumeration).
     */
    @Override
    public Enumeration getDirListing() throws FileTransferException {
        return getDirListing(blankText);
    }

    /**
     * This method returns a list of remote files as a String.
     */
    @Override
    public String getDirListingAsString() throws FileTransferException {
        return getDirListingAsString(blankText);
    }

    /**
     * This method returns a list of remote files that match a selection mask as a String.
     */
    @Override
    public String getDirListingAsString(String filter) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        NameFilter nameFilter = getNameFilter(filter);
        try {
            Vector listing = resource.listBasic();
            StringBuffer buffer = new StringBuffer();
            for (Enumeration elements = listing.elements(); !m ? elements.hasMoreElements() : m;) {
                String[] parts = (String[]) elements.nextElement();
                if (!m ? nameFilter.accepts(parts[parts.length - 1]) : m) {
                    buffer.append(joinParts(parts)).append(messages[22]);
                }
                if (!m) {
                    continue;
                }
                break;
            }
            listing.clear();
            return buffer.toString();
        } catch (Exception e) {
            throw new FileTransferException(e);
        }
    }

    /**
     * This method changes the current directory to the parent directory of the current directory and notifies any
     * registered file transfer listeners of the change.
     */
    @Override
    public synchronized void setDirUp() throws FileTransferException {
        try {
            String absoluteDir = getAbsoluteDir();
            if (absoluteDir.equals(basePath + "/")) {
                return;
            }
            String parent;
            try {
                String trimmed = absoluteDir.endsWith("/")
                        ? absoluteDir.substring(0, absoluteDir.length() - 1) : absoluteDir;
                parent = trimmed.substring(0, trimmed.lastIndexOf("/"));
            } catch (Exception e) {
                resource.setPath(absoluteDir);
                parent = resource.getHttpURL().getCurrentHierPath();
            }
            if (!parent.endsWith("/")) {
                parent = parent + "/";
            }
            resource.setPath(parent);
            fireEvent(new FileTransferChangeDirEvent(this, getDir()));
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * No implementation object is exposed; always returns null.
     */
    @Override
    public Object getImplementation() {
        return null;
    }

    /**
     * Not supported; always throws a FileTransferException.
     */
    @Override
    public void setFileTimestamp(String filename, Date timestamp) throws FileTransferException {
        throw new FileTransferException(messages[15]);
    }

    /**
     * Does nothing.
     */
    @Override
    public void setFileModificationTime(String filename, Date date) throws FileTransferException {
    }

    /**
     * Not supported; always throws a FileTransferException.
     */
    @Override
    public boolean sameChecksum(File file, String checksum) throws FileTransferException {
        throw new FileTransferException(messages[20]);
    }

    /**
     * This method returns the date when the specified filename was last modified.
     */
    @Override
    public Date getFileTimestamp(String filename) throws FileTransferException {
        String name = resolvePath(filename);
        try {
            WebdavResource entry = resource.getChildResources()
                                           .getResource(getAbsoluteDir() + name);
            restoreDir();
            if (entry == null)
                throw new FileTransferException(filename);
            long timestamp = entry.getGetLastModified();
            entry.close();
            return new Date(timestamp);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * This method loads a KeyStore (java.security.KeyStore) that is used to store digital certificates.
     */
    public void loadKeyStore(KeyStore ks, String password) throws FileTransferException {
        try {
            certificateStore.loadKeyStore(ks, password.toCharArray());
        } catch (Exception e) {
            throw new FileTransferException(e);
        }
    }

    /**
     * This method loads a KeyStore (java.security.KeyStore) that is used to store digital certificates.
     */
    public void loadKeyStore(KeyStore ks) throws FileTransferException {
        try {
            certificateStore.loadKeyStore(ks);
        } catch (Exception e) {
            throw new FileTransferException(e);
        }
    }

    private void restoreDir() throws FileTransferException {
        if (!FileTransferEvent.flag ? !StringUtils.hasText(previousDir) : FileTransferEvent.flag) {
            return;
        }
        setDir(previousDir);
    }

    /**
     * Changes into the directory part of the given path, if any, and returns the remaining file name.
     */
    private String resolvePath(String filename) throws FileTransferException {
        String name;
        String dirPart;
        previousDir = emptyText;
        name = filename;
        if (!containsSeparator(filename)) {
            return name;
        }
        if (isOutsideDir(filename)) {
            previousDir = getDir();
            dirPart = filename.substring(0, filename.lastIndexOf("/"));
            name = filename.substring(filename.lastIndexOf("/") + 1);
            setDir(dirPart);
            return name;
        }
        if (filename.startsWith("./")) {
            filename = filename.substring(2);
        }
        if (filename.indexOf("/") > 0) {
            dirPart = filename.substring(0, filename.lastIndexOf("/"));
            name = filename.substring(filename.lastIndexOf("/") + 1);
            previousDir = getDir();
            setDir(previousDir + dirPart);
            return name;
        }
        return filename;
    }

    /**
     * Helper for resolvePath.
     */
    private boolean containsSeparator(String filename) {
        return filename.contains("/");
    }

    private boolean isOutsideDir(String filename) {
        if (filename.indexOf(getDir()) > 0) {
            return false;
        }
        if (filename.startsWith("./")) {
            return false;
        }
        return true;
    }

    /**
     * This method returns the size of the specified file. If the specified file does not exist, a FileTransferException
     * will be thrown.
     */
    @Override
    public long getFilesize(String filename) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        try {
            String name = resolvePath(filename);
            WebdavResource entry = resource.getChildResources().getResource(name);
            long size = 0L;
            if (!m) {
                if (entry != null) {
                    size = entry.getGetContentLength();
                    entry.close();
                }
                restoreDir();
                if (entry == null)
                    throw new FileTransferException(filename);
            }
            return size;
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    /**
     * This method sets the hostname or IP address of the host to which this component connects.
     */
    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * This method returns the hostname or IP address of the host to which this component connects.
     */
    @Override
    public String getHostname() {
        return hostname;
    }

    /**
     * This method is used to obtain an InputStream used to download data from the host.
     * <p>
     * To start a data transfer using this method, you should do the following:
     * <ol>
     * <li>Use this method to obtain an InputStream used to download data from the host.</li>
     * <li>Read the data from the InputStream.</li>
     * <li>Close the InputStream.</li>
     * </ol>
     */
    @Override
    public InputStream getInputStream(String fname, long offset) throws FileTransferException {
        try {
            return resource.getMethodData(getAbsoluteDir() + fname, offset);
        } catch (Exception e) {
            throw new FileTransferException("", e);
        }
    }

    /**
     * This method sets the local directory for the bean.
     */
    @Override
    public void setLocalDir(File dir) {
        boolean m = FileTransferEvent.flag;
        boolean isDirectory = false;
        if (!m ? dir.exists() : m) {
            isDirectory = dir.isDirectory();
            if (!m ? isDirectory : m) {
                isDirectory = true;
            } else {
                isDirectory = false;
            }
        }
        Assertions.assertTrue(isDirectory, messages[14] + dir.toString());
        localDir = dir;
    }

    /**
     * This method returns the local directory for the bean.
     */
    @Override
    public File getLocalDir() {
        return localDir;
    }

    @Override
    public Enumeration getLocalDirListing() {
        return new DirectoryEnumerator(getLocalDir().toString(), "*", false, true, false);
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public int getMode() {
        return 0;
    }

    /**
     * Not supported; always throws a FileTransferException.
     */
    @Override
    public Enumeration getNameListing() throws FileTransferException {
        return getNameListing(blankText);
    }

    /**
     * Not supported; always throws a FileTransferException.
     */
    @Override
    public Enumeration getNameListing(String mask)
            throws FileTransferException {
        throw new FileTransferException(messages[12]);
    }

    /**
     * This method is used to obtain an OutputStream used to upload data to the host.
     * <p>
     * To start a data transfer using this method, you should do the following:
     * <ol>
     * <li>Use this method to obtain an OutputStream used to upload data to the host.</li>
     * <li>Write the data to the OutputStream.</li>
     * <li>Close the OutputStream.</li>
     * </ol>
     */
    @Override
    public OutputStream getOutputStream(String fname, long offset, boolean append) throws FileTransferException {
        try {
            fname = getAbsoluteDir() + fname;
            PipedOutputStream output = new PipedOutputStream();
            PipedInputStream input = new PipedInputStream(output);
            Thread uploadThread = new UploadStreamThread(this, fname, input, offset);
            uploadThread.setDaemon(true);
            uploadThread.start();
            return output;
        } catch (IOException e) {
            throw new FileTransferException(emptyText, e);
        }
    }

    /**
     * This method returns a replica of the bean.
     */
    @Override
    public FileTransfer copy() {
        return new WebDavFileTransfer(hostname, timeout, certificateStore.copy(), username, password, debug,
                                      debugStream, localDir, basePath, listeners);
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setPassive(boolean passive) {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public boolean getPassive() {
        return false;
    }

    /**
     * This method sets the password for the user.
     */
    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * This method returns the password for the user.
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setPort(int port) {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public int getPort() {
        return 0;
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setProxyAuthentication(String username, String password) {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setProxyHost(String hostName, int port) {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setProxyType(String proxyType) {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void clearProxySettings() {
    }

    /**
     * This method sets the timeout limit (in milliseconds).
     */
    @Override
    public void setTimeout(long millis) {
        timeout = Timeout.millis(millis);
    }

    /**
     * This method returns the timeout limit (in milliseconds).
     */
    @Override
    public long getTimeout() {
        return timeout.toMillis();
    }

    /**
     * This method sets the username for the host.
     */
    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * This method returns the username for the host.
     */
    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public void setWireEncoding(String wireEncoding) {
    }

    /**
     * Protocol unsupported.
     */
    @Override
    public String getWireEncoding() {
        throw new UnsupportedOperationException(messages[11]);
    }

    /**
     * This method adds a FileTransferListener to the bean. The FileTransferListener will receive events from the bean.
     */
    @Override
    public void addFileTransferListener(FileTransferListener listener) {
        Preconditions.checkNotNull(listener);
        listeners.add(listener);
    }

    /**
     * Does nothing.
     */
    public void onCommand(FileTransferCommandEvent e) {
    }

    /**
     * This method connects to the host specified in the hostname property.
     */
    @Override
    public void connect() throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        try {
            certificateStore.open(hostname);
            createResource();
            connected = true;
            basePath = resource.getHttpURL().getCurrentHierPath();
            if (!m ? debug : m) {
                resource.setDebug(DEBUG_LEVEL);
            }
            resource.addWebdavListener(this);
            fireEvent(new FileTransferConnectedEvent(this, hostname));
        } catch (Exception e) {
            certificateStore.close(hostname);
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * This method deletes the specified directory.
     */
    @Override
    public void deleteDir(String dirPath) throws FileTransferException {
        deleteDir(dirPath, false);
    }

    /**
     * This method deletes the specified directory.
     */
    @Override
    public void deleteDir(String dirPath, boolean recursive) throws FileTransferException {
        deleteRecursive(dirPath, recursive);
        fireEvent(new FileTransferDeleteDirEvent(this, dirPath, getDir()));
    }

    /**
     * This method checks if a file exists or not on the remote host.
     */
    @Override
    public boolean exists(String path) throws FileTransferException {
        try {
            getFilesize(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This method deletes the specified remote file.
     */
    @Override
    public synchronized void deleteFile(String path) throws FileTransferException {
        try {
            if (!FileTransferEvent.flag ? !resource.deleteMethod(getAbsoluteDir() + path) : FileTransferEvent.flag) {
                throw buildException(messages[19] + path);
            }
            fireEvent(new FileTransferDeleteFileEvent(this, path, getDir()));
        } catch (FileTransferException e) {
            throw e;
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * This method closes the connection to the host.
     */
    @Override
    public void disconnect() throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        try {
            connected = false;
            if (!m ? resource == null : m) {
                return;
            }
            resource.close();
            resource.removeWebdavListener(this);
            fireEvent(new FileTransferDisconnectedEvent(this, hostname));
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage());
        } finally {
            certificateStore.close(hostname);
        }
    }

    /**
     * This method starts a data transfer to download a file from the current remote directory using the current local
     * directory as it's destination.
     */
    @Override
    public File download(String filename) throws FileTransferException {
        return download(filename, filename);
    }

    /**
     * This method downloads the specified remote file and saves it as "localDir/filename" (or filename, if absolute).
     */
    @Override
    public synchronized File download(String remotePath, String filename)
            throws FileTransferException {
        File f = new File(filename).isAbsolute() ? new File(filename) : new File(getLocalDir(), filename);
        boolean failed = false;
        ensureParentDirs(f);
        long started = System.currentTimeMillis();
        try {
            currentFile = f;
            fireEvent(new FileTransferProgressEvent
                              (this, currentFile.getName(), getDir(), currentFile.getAbsolutePath(),
                               1, 0L, 0L, currentFile.length()));
            if (resource.getMethod(getAbsoluteDir() + remotePath, f)) {
                return f;
            }
            throw buildException(messages[0] + remotePath);
        } catch (Exception e) {
            if (interrupted()) {
                return f;
            }
            fireErrorEvent(new FileTransferErrorEvent
                                   (this, f.getName(), getDir(), f.getPath(), 1));
            failed = true;
            if (!(e instanceof FileTransferException)) {
                throw new FileTransferException(e.getMessage(), e);
            }
            throw (FileTransferException) e;
        } finally {
            if (!failed) {
                fireEvent(new FileTransferDownloadEvent(this, filename, getDir(), f.getAbsolutePath(), f.length(),
                                                        System.currentTimeMillis() - started, failed));
            }
        }
    }

    /**
     * Not supported; always throws a FileTransferException.
     */
    @Override
    public void download(OutputStream stream, String filename)
            throws FileTransferException {
        throw new FileTransferException(messages[26]);
    }

    @Override
    public void downloadDir(String dir) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        String oldDir = getAbsoluteDir();
        setDir(getAbsoluteDir() + dir);
        File oldLocalDir = getLocalDir();
        try {
            dir = normalizeName(dir);
            if (!dir.equals(reservedDirName)) {
                setLocalDir(makeLocalDir(dir));
            }
            RemoteFile remoteFile;
            for (Enumeration listing = getDirListing(); !m ? listing.hasMoreElements()
                    : m; ) {
                if (!m ? interrupted() : m) {
                    return;
                }
                remoteFile = (RemoteFile) listing.nextElement();
                if (!m ? !remoteFile.isCollection() : m) {
                    download(remoteFile.getName());
                    if (!m) {
                        continue;
                    }
                }
                if (!m ? !isSpecialEntry(remoteFile) : m) {
                    downloadDir(remoteFile.getName());
                }
                if (m) {
                    return;
                }
            }
        } finally {
            setDir(oldDir);
            setLocalDir(oldLocalDir);
        }
    }

    /**
     * This method downloads the specified directory from the host.
     * <p>
     * To aid in uploading or downloading a directory, we first gather a list of all of the files that must be uploaded
     * or downloaded and then we download the files. If the connection to the host is lost during a directory download,
     * we will retry the data transfer up to RetryNum times before we throw an exception.
     */
    @Override
    public void downloadDir(String dirpath, int retryNum, boolean recursive) throws FileTransferException {
        String oldDir = getDir();
        setDir(dirpath);
        File oldLocalDir = getLocalDir();
        String localName = normalizeName(dirpath);
        if (!localName.equals(reservedDirName)) {
            setLocalDir(makeLocalDir(localName));
        }
        Vector remoteFileList = getRemoteFileList(dirpath);
        createLocalDirs(collectRemoteNames(dirpath), new File(dirpath));
        String currentDirPath = getDir();
        File currentLocalDir = getLocalDir();
        boolean success = false;
        do {
            try {
                downloadFiles(currentDirPath, currentLocalDir, recursive, remoteFileList);
                success = true;
            } catch (Exception e) {
                if (retryNum == 0) {
                    throw new FileTransferException(e.getMessage());
                }
                disconnect();
                connect();
            }
        } while (retryNum-- > 0 && !success);
        if (success) {
            setDir(oldDir);
            setLocalDir(oldLocalDir);
        }
    }

    /**
     * Helper for downloadDir that downloads a list of files to a local directory structure.
     */
    private void downloadFiles(String currentDirPath, File currentDir, boolean recursive, Vector remoteFileList)
            throws IOException, FileTransferException {
        boolean m = FileTransferEvent.flag;
        File baseDir = new File(currentDirPath);
        while (!m ? remoteFileList.size() > 0 : m) {
            if (!m ? interrupted() : m) {
                return;
            }
            setDir(currentDirPath);
            setLocalDir(currentDir);
            String remoteFilePath = (String) remoteFileList.elementAt(0);
            File remoteFile = new File(remoteFilePath);
            String relativePath = FileUtils.relativePath(baseDir, remoteFile);
            if (!m ? relativePath != null : m) {
                if (!m ? !relativePath.equals(blankText) : m) {
                    setDir(relativePath);
                    setLocalDir(makeLocalDir(relativePath));
                }
                download(remoteFile.getName());
                remoteFileList.remove(0);
            } else {
                download(remoteFile.getName());
                remoteFileList.remove(0);
            }
            if (m) {
                break;
            }
        }
    }

    /**
     * Helper for downloadDir that creates local directories from a list of remote directories.
     */
    private void createLocalDirs(Vector remoteDirs, File baseDir) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        for (Enumeration dirs = remoteDirs.elements(); !m ? dirs.hasMoreElements()
                : m; ) {
            String p = (String) dirs.nextElement();
            File d = new File(p);
            try {
                String relativePath = FileUtils.relativePath(baseDir, d, false);
                if (!m ? StringUtils.hasText(relativePath) : m) {
                    makeLocalDir(relativePath);
                }
            } catch (IOException e) {
                throw new FileTransferException(e.getMessage());
            }
            if (m) {
                break;
            }
        }
    }

    /**
     * Helper for uploadDir that collects the absolute paths of all files below the given directory.
     */
    private Vector listFilesRecursive(File dir) {
        boolean m = FileTransferEvent.flag;
        Vector files = new Vector();
        for (File oFile : dir.listFiles()) {
            if (!m ? oFile.isDirectory() : m) {
                files.addAll(listFilesRecursive(oFile));
                if (m) {
                    files.add(oFile.getAbsolutePath());
                }
            } else {
                files.add(oFile.getAbsolutePath());
            }
            if (m) {
                break;
            }
        }
        return files;
    }

    /**
     * Helper for downloadDir that collects the paths of the empty remote subdirectories.
     */
    private Vector collectRemoteNames(String parent) throws FileTransferException {
        RemoteFile file;
        Vector<String> ret = new Vector<String>();
        if (!parent.endsWith("/")) {
            if (!parent.endsWith("/")) {
                parent += "/";
            }
        }
        Enumeration rfiles = getDirListing();
        while (rfiles.hasMoreElements()) {
            file = (RemoteFile) rfiles.nextElement();
            if (file.isCollection() && !isSpecialEntry(file)) {
                if (isDirEmpty(file.getName())) {
                    ret.add(parent + file.getName());
                } else {
                    String oldDir = getDir();
                    setDir(file.getName());
                    ret.addAll(collectRemoteNames(parent + file.getName()));
                    setDir(oldDir);
                }
            }
        }
        return ret;
    }

    /**
     * This method returns a Vector containing the path names of all of the files in the current remote directory
     * (including all of it's sub-directories).
     */
    @Override
    public synchronized Vector getRemoteFileList(String dir)
            throws FileTransferException {
        Vector files = new Vector();
        dir = getDir();
        if (!dir.endsWith("/")) {
            if (!dir.endsWith("/")) {
                dir = dir + "/";
            }
        }
        RemoteFile remoteFile;
        for (Enumeration listing = getDirListing(); listing.hasMoreElements(); ) {
            remoteFile = (RemoteFile) listing.nextElement();
            if (remoteFile.isCollection()) {
                if (!isSpecialEntry(remoteFile)) {
                    String oldDir = getDir();
                    setDir(remoteFile.getName());
                    files.addAll(getRemoteFileList(dir));
                    setDir(oldDir);
                }
            } else {
                files.add(dir + remoteFile.getName());
            }
        }
        return files;
    }

    /**
     * This method causes a currently executing upload or download operation to be aborted.
     */
    @Override
    public void interrupt() {
        boolean m = FileTransferEvent.flag;
        abortRequested = true;
        if (!m ? !connected : m) {
            return;
        }
        resource.interrupt();
        if (!m ? putMethod == null : m) {
            return;
        }
        putMethod.interrupt();
    }

    /**
     * This method returns true if the interrupt method has been called but a reset method has not been called to reset
     * the interrupt flag.
     */
    @Override
    public boolean interrupted() {
        return abortRequested;
    }

    /**
     * This method makes the specified remote directory.
     */
    @Override
    public void makeDir(String dir) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        try {
            if (!m ? dir.contains("/") : m) {
                throw new FileTransferException(messages[29]);
            }
            if (!m ? !resource.mkcolMethod(getAbsoluteDir() + dir) : m) {
                throw buildException(messages[28] + dir);
            }
            fireEvent(new FileTransferCreateDirEvent(this, dir, getDir()));
        } catch (FileTransferException e) {
            throw e;
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * This method makes the remote directories from the current dir.
     */
    @Override
    public void makeDirRecursive(String dir) throws FileTransferException {
        String startDir, currentDir, dirToCreate;
        StringTokenizer tokenizer;
        startDir = getAbsoluteDir();
        if (dir.indexOf(startDir) == 0) {
            dir = dir.substring(startDir.length());
        }
        tokenizer = new StringTokenizer(dir, "/");
        while (tokenizer.hasMoreElements()) {
            dirToCreate = (String) tokenizer.nextElement();
            currentDir = getAbsoluteDir();
            try {
                setDir(getAbsoluteDir() + dirToCreate + "/");
            } catch (FileTransferException e) {
                setDir(currentDir);
                makeDir(dirToCreate);
                setDir(getAbsoluteDir() + dirToCreate);
            }
        }
        setDir(startDir);
    }

    /**
     * This method creates a local directory using the specified path relative to the bean's current local root
     * directory.
     */
    @Override
    public File makeLocalDir(String relativePath) {
        File dir = new File(getLocalDir(), relativePath);
        ensureParentDirs(dir);
        if (!FileTransferEvent.flag ? !dir.exists() : FileTransferEvent.flag) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * This method downloads the remote files specified in the given enumeration to the current local directory.
     */
    @Override
    public void mdownload(Enumeration files) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        while (!m ? files.hasMoreElements() : m) {
            if (!m ? interrupted() : m) {
                return;
            }
            String name = files.nextElement().toString();
            if (!m ? name != null : m) {
                download(name);
            }
            if (m) {
                break;
            }
        }
    }

    /**
     * This method downloads a group of files from the current remote directory to the current local directory. A file is
     * downloaded only if it matches a selection mask.
     */
    @Override
    public synchronized void mdownload(String selectionMask)
            throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        NameFilter nameFilter = getNameFilter(selectionMask);
        RemoteFile remoteFile;
        for (Enumeration files = getDirListing(); !m ? files.hasMoreElements() : m; ) {
            if (!m ? interrupted() : m) {
                return;
            }
            remoteFile = (RemoteFile) files.nextElement();
            String filename = remoteFile.getName();
            if (!m ? !remoteFile.isCollection() : m) {
                if (!m ? nameFilter.accepts(filename) : m) {
                    download(filename);
                }
            }
            if (m) {
                break;
            }
        }
    }

    /**
     * This method uploads the specified files (as an enumeration) to the current remote directory.
     */
    @Override
    public void mupload(Enumeration files)
            throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        while (!m ? files.hasMoreElements() : m) {
            if (!m ? interrupted() : m) {
                return;
            }
            String name = (String) files.nextElement();
            if (!m ? name != null : m) {
                upload(name);
            }
            if (m) {
                break;
            }
        }
    }

    /**
     * This method uploads a group of files from the current local directory into the current remote directory. A file is
     * uploaded only if it matches a selection mask.
     */
    @Override
    public synchronized void mupload(String selectionMask)
            throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        NameFilter nameFilter = getNameFilter(selectionMask);
        File[] localFiles = getLocalDir().listFiles();
        for (int i = 0; !m ? i < localFiles.length : m; i++) {
            if (!m ? interrupted() : m) {
                return;
            }
            if (!m ? nameFilter.accepts(localFiles[i].getName()) : m) {
                upload(localFiles[i]);
            }
            if (m) {
                break;
            }
        }
    }

    /**
     * This method receives progress events from the Webdav Resource. It fires a FileTransferProgressEvent to any
     * registered listeners.
     */
    @Override
    public void progress(WebdavProgressEvent event) {
        fireEvent(new FileTransferProgressEvent(this, event.getFileName(), getDir(), currentFile.getAbsolutePath(),
                1, event.getBytes(), event.getBytes(), event.getTotalBytes()));
    }

    /**
     * This method removes a FileTransferListener from the bean. The FileTransferListener will stop receiving events from
     * the bean.
     */
    @Override
    public void removeFileTransferListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    /**
     * This method renames a remote file on the host.
     */
    @Override
    public synchronized void renameFile(String oldPath, String newPath)
            throws FileTransferException {
        String absoluteOldPath = getAbsoluteDir() + oldPath;
        String absoluteNewPath = getAbsoluteDir() + newPath;
        try {
            for (WebdavResource entry : resource.listWebdavResources()) {
                if (entry.getName().equals(absoluteOldPath)) {
                    if (entry.isCollection()) {
                        absoluteOldPath = absoluteOldPath + blankText;
                        absoluteNewPath = absoluteNewPath + blankText;
                    }
                    break;
                }
            }
            if (!resource.moveMethod(absoluteOldPath, absoluteNewPath)) {
                throw buildException(messages[13] + oldPath);
            }
            fireEvent(new FileTransferRenameFileEvent(this, oldPath, newPath, getDir()));
        } catch (FileTransferException e) {
            throw e;
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * This method resets the interrupted flag.
     */
    @Override
    public void reset() {
        abortRequested = false;
    }

    /**
     * Does nothing.
     */
    public void onResponse(FileTransferResponseEvent e) {
    }

    /**
     * This method resumes a previously interrupted remote file download This method will result in a data transfer
     * starting from the specified offset. The file is saved in the current local directory.
     */
    @Override
    public void resumeDownload(String fileName, long resumePoint)
            throws FileTransferException {
        try {
            resumeDownload(fileName, fileName, resumePoint);
        } catch (FileTransferException e) {
            if (!FileTransferEvent.flag ? !interrupted() : FileTransferEvent.flag) {
                fireErrorEvent(new FileTransferErrorEvent
                                       (this, fileName, getDir(), localDir.getPath() + File.separator + fileName,
                                        1));
            }
            throw e;
        }
    }

    /**
     * This method resumes a previously interrupted remote file download This method will result in a data transfer
     * starting from the specified offset. The file is saved in the current local directory.
     */
    @Override
    public void resumeDownload(String remotePath, String filename, long offset) throws FileTransferException {
        boolean failed = false;
        File f = new File(filename).isAbsolute() ? new File(filename) : new File(getLocalDir(), filename);
        currentFile = f;
        long length = getFilesize(remotePath);
        long started = System.currentTimeMillis();
        try {
            if (offset <= length - 1L) {
                if (!resource.getMethod(getAbsoluteDir() + remotePath, f, offset, length - 1L, length)) {
                    throw buildException(messages[0] + remotePath);
                }
            }
        } catch (FileTransferException e) {
            if (abortRequested) {
                return;
            }
            failed = true;
            throw e;
        } catch (Exception e) {
            if (abortRequested) {
                return;
            }
            failed = true;
            throw new FileTransferException(e.getMessage(), e);
        } finally {
            fireEvent(new FileTransferDownloadEvent(this, filename, getDir(), f.getAbsolutePath(), length,
                    System.currentTimeMillis() - started, failed));
            if (failed && f.length() == 0L) {
                f.delete();
            }
        }
    }

    /**
     * This method resumes a previously interrupted file upload. This method will result in a data transfer that begins
     * at the given offset.
     */
    @Override
    public void resumeUpload(File file, long offset) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        if (!m ? offset > file.length() - 1 : m) {
            return;
        }
        boolean flag = false;
        String filename = file.getName();
        long started = System.currentTimeMillis();
        try {
            currentFile = file;
            if (!m ? !resource.putMethod(getAbsoluteDir() + filename, file, offset, file.length() - 1,
                    file.length()) : m) {
                throw buildException(messages[8] + filename);
            }
        } catch (FileTransferException e) {
            flag = true;
            throw e;
        } catch (Exception e) {
            flag = true;
            throw new FileTransferException(e.getMessage());
        } finally {
            if (!flag) {
                fireEvent(new FileTransferUploadEvent
                                  (this, file.getName(), getDir(), file.getAbsolutePath(), flag ? -1 : file.length(),
                                   System.currentTimeMillis() - started));
            }
        }
    }

    /**
     * This method resumes a previously interrupted file upload. This method will result in a data transfer that begins
     * at the given offset.
     */
    @Override
    public void resumeUpload(String filename, long offset)
            throws FileTransferException {
        File f = new File(filename);
        resumeUpload(f, offset);
    }

    /**
     * This method uploads the specified byte array to the host as a file.
     */
    @Override
    public void upload(byte[] data, String filename)
            throws FileTransferException {
        boolean flag = false;
        long started = System.currentTimeMillis();
        try {
            if (!FileTransferEvent.flag ? !resource.putMethod(getAbsoluteDir() + filename, data) : FileTransferEvent.flag) {
                throw buildException(messages[27]);
            }
        } catch (FileTransferException e) {
            flag = true;
            throw e;
        } catch (Exception e) {
            flag = true;
            throw new FileTransferException(e);
        } finally {
            fireEvent(new FileTransferUploadEvent
                              (this, filename, getDir(), emptyText, flag ? -1 : data.length,
                               System.currentTimeMillis() - started));
        }
    }

    /**
     * This method uploads the specified byte array to the host as a file.
     */
    @Override
    public void upload(byte[] data, String filename, boolean append)
            throws FileTransferException {
        upload(data, filename);
    }

    /**
     * This method starts a data transfer to upload a file to the current remote directory using the current local
     * directory as the source.
     */
    @Override
    public synchronized void upload(File f)
            throws FileTransferException {
        upload(f, false);
    }

    /**
     * This method starts a data transfer to upload a file to the current remote directory using the current local
     * directory as the source.
     */
    @Override
    public synchronized void upload(String filename)
            throws FileTransferException {
        upload(filename, false);
    }

    /**
     * This method uploads a file ("localDir/filename") to the current remote directory under the same name.
     */
    @Override
    public synchronized void upload(String filename, boolean append)
            throws FileTransferException {
        upload(filename, filename, append);
    }

    /**
     * This method uploads the specified filename (in the current local directory) to the host and saves it in the
     * current remote directory using the name given by newFileName.
     */
    @Override
    public void upload(String filename, String newFileName)
            throws FileTransferException {
        upload(filename, newFileName, false);
    }

    /**
     * This method uploads a file ("localDir/filename") to the host and saves it using the name remotePath.
     */
    @Override
    public synchronized void upload(String filename, String remotePath, boolean append)
            throws FileTransferException {
        File f = new File(getLocalDir(), filename);
        upload(f, remotePath, append);
    }

    /**
     * This method starts a data transfer to upload a file to the current remote directory using the current local
     * directory as the source.
     */
    @Override
    public synchronized void upload(File f, boolean append)
            throws FileTransferException {
        upload(f, f.getName(), append);
    }

    /**
     * This method uploads the specified file to the host.
     */
    @Override
    public synchronized void upload(File f, String remotePath)
            throws FileTransferException {
        upload(f, remotePath, false);
    }

    /**
     * This method uploads the specified file to the host.
     */
    @Override
    public synchronized void upload(File f, String remotePath, boolean append)
            throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        if (!m ? f.isDirectory() : m) {
            uploadDir(f);
            return;
        }
        boolean failed = false;
        long started = System.currentTimeMillis();
        FileInputStream input = null;
        try {
            currentFile = f;
            String path = getAbsoluteDir() + remotePath;
            fireEvent(new FileTransferProgressEvent(this, currentFile.getName(),
                    getDir(), currentFile.getAbsolutePath(), 0, 0L, 0L,
                    currentFile.length()));
            putMethod = new PutMethod(hostname);
            putMethod.setUseExpectHeader(true);
            putMethod.setRequestHeader(messages[4], messages[3]);
            putMethod.setRequestHeader(messages[6], Long.toString(
                    currentFile.length()));
            putMethod.setRequestHeader(messages[9], messages[7]);
            putMethod.setRequestContentLength(-1);
            input = new FileInputStream(f);
            putMethod.setRequestBody(input);
            putMethod.setPath(path.replaceAll(" ", messages[5]));
            IoUtils.closeQuietly(input);
            input = new FileInputStream(f);
            putMethod.setRequestBody(input);
            putMethod.setPath(URIUtil.encodePathQuery(path));
            putMethod.addProgressListener(new UploadProgressListener(this));
            int status = resource.executeHttpRequestMethod(resource.retrieveSessionInstance(), putMethod);
            if (status >= 200 && status < 300) {
                return;
            }
            throw buildException(messages[8] + f.getName() + messages[2] + status + blankText);
        } catch (Exception e) {
            if (interrupted()) {
                return;
            }
            fireErrorEvent(new FileTransferErrorEvent(this, f.getName(),
                    getDir(), f.getPath(), 0));
            failed = true;
            if (!(e instanceof FileTransferException)) {
                throw new FileTransferException(e.getMessage(), e);
            }
            throw (FileTransferException) e;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (!failed) {
                fireEvent(new FileTransferUploadEvent(this, f.getName(), getDir(),
                        f.getAbsolutePath(), failed ? -1 : f.length(), System.currentTimeMillis() - started));
            }
        }
    }

    /**
     * This method uploads the given file under a temporary name built from the file name and the given text, then
     * deletes any remote file with the original name and renames the uploaded file to it. Without the text the file
     * is uploaded directly.
     */
    @Override
    public void upload(String filename, File localFile)
            throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        try {
            String tempName;
            if (!m ? StringUtils.hasText(filename) : m) {
                if (!m ? filename.startsWith(blankText) : m) {
                    tempName = localFile.getName() + filename;
                } else {
                    tempName = localFile.getName() +
                            blankText + filename;
                }
                upload(localFile, tempName);
                if (!m ? interrupted() : m) {
                    return;
                }
                filename = localFile.getName();
                if (exists(filename)) deleteFile(filename);
                renameFile(tempName, filename);
            } else {
                upload(localFile, false);
            }
        } catch (FileTransferException e) {
            fireErrorEvent(new FileTransferErrorEvent
                                   (this, localFile.getName(), getDir(), localFile.getPath(),
                                    0));
            throw e;
        }
    }

    /**
     * This method uploads the specified local directory into the current remote directory.
     */
    @Override
    public void uploadDir(File dir) throws FileTransferException {
        uploadDir(dir, null);
    }

    /**
     * This method uploads the specified local directory into the current remote directory. The given text is passed
     * on to upload(String, File) for every file.
     */
    @Override
    public void uploadDir(File dir, String selectionMask) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        boolean isDirectory = false;
        if (!m ? dir.exists() : m) {
            isDirectory = dir.isDirectory();
            if (!m ? isDirectory : m) {
                isDirectory = true;
            } else {
                isDirectory = false;
            }
        }
        Assertions.assertTrue(isDirectory, messages[14] + dir.getAbsolutePath());
        try {
            makeDir(dir.getName());
        } catch (FileTransferException ignored) {
        }
        String oldDir = getAbsoluteDir();
        File savedLocalDir = null;
        try {
            setDir(getAbsoluteDir() + dir.getName() + "/");
            savedLocalDir = getLocalDir();
            setLocalDir(dir);
            File f;
            for (Enumeration files = getLocalDirListing(); !m ? files.hasMoreElements() : m; ) {
                if (!m ? interrupted() : m) {
                    return;
                }
                f = (File) files.nextElement();
                if (!m ? !f.isFile() : m) {
                    if (!m ? !isSpecialFile(f)
                            : m) {
                        uploadDir(f, selectionMask);
                    }
                } else {
                    upload(selectionMask, f);
                }
                if (!m) {
                    continue;
                }
                break;
            }
        } finally {
            setDir(oldDir);
            setLocalDir(savedLocalDir);
        }
    }

    /**
     * This method uploads the specified local directory to the current remote directory. If the connection to the host
     * is lost during a directory upload, the transfer will be retried (up to retries times).
     */
    @Override
    public void uploadDir(File dir, int retries, boolean recursive, String selectionMask)
            throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        boolean isDirectory = false;
        if (!m ? dir.exists() : m) {
            isDirectory = dir.isDirectory();
            if (!m ? isDirectory : m) {
                isDirectory = true;
            } else {
                isDirectory = false;
            }
        }
        Assertions.assertTrue(isDirectory, messages[14] + dir.getAbsolutePath());
        try {
            makeDir(dir.getName());
        } catch (FileTransferException ignored) {
        }
        String oldDir = getDir();
        setDir(dir.getName());
        File oldLocalDir = getLocalDir();
        setLocalDir(dir);
        Vector localFiles = listFilesRecursive(dir);
        String remoteRoot = getDir();
        createRemoteDirs(FileUtils.listEmptyDirectories(dir), dir);
        boolean success = false;
        do {
            try {
                uploadFiles(localFiles, remoteRoot, dir, selectionMask, recursive);
                success = true;
            } catch (Exception e) {
                if (retries == 0) {
                    throw new FileTransferException(e.getMessage());
                }
                disconnect();
                connect();
            }
        } while (retries-- > 0 && !success);
        if (success) {
            setDir(oldDir);
            setLocalDir(oldLocalDir);
        }
    }

    /**
     * Helper for uploadDir that uploads a local directory structure to the remote host.
     */
    private void uploadFiles(Vector remoteFiles, String rootDirPath, File rootDir, String mask, boolean recursive)
            throws FileTransferException, IOException {
        boolean m = FileTransferEvent.flag;
        Vector createdRemoteDirs = new Vector();
        for (Iterator iterator = remoteFiles.iterator(); iterator.hasNext(); ) {
            if (!m ? interrupted() : m) {
                return;
            }
            String p = (String) iterator.next();
            File rootFile = new File(p);
            setDir(rootDirPath);
            String relativePath = FileUtils.relativePath(rootDir, rootFile);
            if (!m ? StringUtils.hasText(relativePath) : m) {
                if (!m ? addNonNested(createdRemoteDirs, relativePath) : m) {
                    createDirs(relativePath);
                    if (m) {
                        setDir(relativePath);
                    }
                } else {
                    setDir(relativePath);
                }
            }
            if (!m ? rootFile.isFile() : m) {
                upload(mask, rootFile);
            }
            if (m) {
                break;
            }
        }
    }

    /**
     * Helper for uploadDir that adds a new file path to a list only if an existing entry with the same name and parent
     * directory is not already present.
     */
    private boolean addNonNested(Vector results, String toAdd) {
        File f1 = new File(toAdd);
        String f1Parent = f1.getParent();
        for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {
            String candidate = (String) iterator.next();
            File f2 = new File(candidate);
            String f2Parent = f2.getParent();
            if (f1.getName().equals(f2.getName())) {
                if (f2Parent == null) {
                    if (f1Parent == null) {
                        return false;
                    }
                } else if (f2Parent.equals(f1Parent)) {
                    return false;
                }
            }
        }
        results.add(toAdd);
        return true;
    }

    /**
     * Helper for uploadDir that creates the remote directories for the given local directories.
     */
    private void createRemoteDirs(Vector localDirs, File rootDir) throws FileTransferException {
        try {
            Enumeration dirEnum = localDirs.elements();
            String startDir = getDir();
            if (!startDir.endsWith("/")) {
                if (!startDir.endsWith("/")) {
                    startDir += "/";
                }
            }
            while (dirEnum.hasMoreElements()) {
                String dir = (String) dirEnum.nextElement();
                createDirs(FileUtils.relativePath(rootDir, new File(dir), false));
                setDir(startDir);
            }
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * Helper for createRemoteDirs that creates all directories necessary for the given remote directory and changes
     * into it.
     */
    private void createDirs(String parent) throws FileTransferException {
        File f = new File(parent);
        String name = f.getParent();
        if (!FileTransferEvent.flag) {
            if (name != null) {
                createDirs(f.getParent());
            }
            name = f.getName();
        }
        try {
            makeDir(name);
        } catch (FileTransferException ignored) {
        }
        setDir(name);
    }

    private static boolean matchesRegex(String input, String regex) throws FileTransferException {
        try {
            return Pattern.compile(regex).matcher(input).find();
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage());
        }
    }

    /**
     * This method uses a regular expression mask to specify which files will be deleted (ie. '.*' will delete ALL files,
     * 'myphoto.jpg' will only delete a file named myphoto.jpg, etc).
     */
    @Override
    public synchronized void mdelete(String mask) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        Enumeration dirEnum = getDirListing();
        while (!m ? dirEnum.hasMoreElements() : m) {
            if (!m ? interrupted() : m) {
                return;
            }
            RemoteFile f = ((RemoteFile) dirEnum.nextElement());
            String filename = f.getName();
            if (!m ? matchesRegex(filename, mask) : m) {
                if (!m ? f.isCollection() : m) {
                    deleteDir(filename);
                    if (m) {
                        deleteFile(filename);
                    }
                } else {
                    deleteFile(filename);
                }
            }
            if (m) {
                break;
            }
        }
    }

    /**
     * This method uploads the file and assigns a name similar to the one supplied, changed to be unique if a file with
     * that name already exists. The name that is used is returned.
     */
    @Override
    public String uploadUnique(String filename)
            throws FileTransferException {
        File f = new File(filename);
        return uploadUnique(f);
    }

    /**
     * This method uploads the file and assigns a name similar to the one supplied, changed to be unique if a file with
     * that name already exists. The name that is used is returned.
     */
    @Override
    public String uploadUnique(File lclFile)
            throws FileTransferException {
        FileInputStream input = null;
        try {
            input = new FileInputStream(lclFile);
            return uploadUnique(input, lclFile.getName());
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage());
        } finally {
            IoUtils.closeQuietly(input);
        }
    }

    /**
     * This method uploads the data from the specified input stream under a name that is unique in the current remote
     * directory and returns that name.
     */
    @Override
    public synchronized String uploadUnique(InputStream data, String filename)
            throws FileTransferException {
        long started = System.currentTimeMillis();
        try {
            filename = uniqueRemoteName(filename);
            if (!FileTransferEvent.flag ? !resource.putMethod(getAbsoluteDir() + filename, data) : FileTransferEvent.flag) {
                throw buildException(messages[8] + filename);
            }
            return filename;
        } catch (FileTransferException e) {
            throw e;
        } catch (Exception e) {
            throw new FileTransferException(e.getMessage());
        } finally {
            fireEvent(new FileTransferUploadEvent
                              (this, filename, getDir(), emptyText, 0L, System.currentTimeMillis() - started));
        }
    }

    /**
     * This method returns the absolute directory, which includes the basePath.
     */
    public String getAbsoluteDir() {
        boolean m = FileTransferEvent.flag;
        String absoluteDir = basePath + getDir();
        while (!m ? absoluteDir.startsWith("//") : m) {
            absoluteDir = absoluteDir.substring(1, absoluteDir.length());
            if (m) {
                break;
            }
        }
        return absoluteDir;
    }

    /**
     * Helper for uploadDir that determines if a java.io.File object represents an entry to skip.
     */
    private static boolean isSpecialFile(File f) {
        String name = f.getName();
        return name.equals(blankText) || name.equals(reservedDirName) || name.equals(blankText);
    }

    /**
     * Helper for the directory methods that determines if a RemoteFile object represents an entry to skip.
     */
    private static boolean isSpecialEntry(RemoteFile f) {
        String name = f.getName();
        return name.equals(blankText) || name.equals(reservedDirName) || name.equals(blankText);
    }

    /**
     * Helper for the directory download methods that reduces a path to its last name.
     */
    private String normalizeName(String dirPath) {
        String normalized = dirPath.trim();
        if (normalized.equals(blankText)) {
            return normalized;
        }
        if (normalized.equals(blankText)) {
            return normalized;
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        } else if (normalized.endsWith("\\")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.contains("/")) {
            return normalized.substring(normalized.lastIndexOf("/") + 1);
        }
        if (normalized.contains("\\")) {
            return normalized.substring(normalized.lastIndexOf("\\") + 1);
        }
        return normalized;
    }

    /**
     * Helper that determines whether the given remote directory contains only entries to skip.
     */
    private boolean isDirEmpty(String remoteDirPath) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        String oldDirPath = getAbsoluteDir();
        setDir(oldDirPath + remoteDirPath);
        try {
            for (Enumeration files = getDirListing(blankText); !m ? files.hasMoreElements()
                    : m; ) {
                RemoteFile rFile = (RemoteFile) files.nextElement();
                if (!m ? !isSpecialEntry(rFile) : m) {
                    return false;
                }
                if (m) {
                    break;
                }
            }
            return true;
        } finally {
            setDir(oldDirPath);
        }
    }

    /**
     * Helper for getDirListingAsString that joins together the fields of file metadata.
     */
    private String joinParts(String[] parts) {
        boolean m = FileTransferEvent.flag;
        StringBuffer result = new StringBuffer();
        int i = 0;
        while (!m ? i < parts.length : m) {
            if (!m) {
                if (i > 0) {
                    result.append(messages[10]);
                }
                result.append(parts[i]);
                i++;
            }
            if (m) {
                break;
            }
        }
        return result.toString();
    }

    /**
     * Returns a name built from oName and incr that does not match the name of any of the given remote files.
     */
    private String uniqueName(String oName, List remoteFiles, String incr) {
        boolean m = FileTransferEvent.flag;
        String newName = oName + incr;
        for (RemoteFile remoteFile : (List<RemoteFile>) remoteFiles) {
            if (!m ? remoteFile.getName().equals(newName) : m) {
                if (!m ? StringUtils.hasText(incr) : m) {
                    incr = Integer.toString(Integer.parseInt(incr) + 1);
                    newName = uniqueName(oName, remoteFiles, incr);
                } else {
                    newName = uniqueName(oName, remoteFiles, blankText);
                }
                break;
            }
            if (m) {
                break;
            }
        }
        return newName;
    }

    /**
     * Helper to get a unique name for a remote file
     *
     * @param oName the object name (usually a file name) for which to generate a new name
     * @return a name which is not already in the list of files
     */
    private String uniqueRemoteName(String oName)
            throws FileTransferException {
        return uniqueName(oName, Collections.list(getDirListing(oName)), blankText);
    }

    /**
     * Helper that ensures all parent directories for the given file exist.
     */
    private void ensureParentDirs(File f) {
        String parentPath = f.getParent();
        f = new File(parentPath);
        if (!FileTransferEvent.flag ? !f.exists() : FileTransferEvent.flag) {
            ensureParentDirs(f);
            f.mkdir();
        }
    }

    private RemoteFile toRemoteFile(WebdavResource resource) {
        RemoteFile f = new RemoteFile();
        f.setName(lastPathSegment(resource.getName()));
        f.setCollection(resource.isCollection());
        f.setSize(resource.getGetContentLength());
        f.setDate(new Date(resource.getGetLastModified()));
        return f;
    }

    private String lastPathSegment(String path) {
        String[] segments = StringUtils.split(path, "/", false);
        if (!FileTransferEvent.flag) {
            if (segments.length <= 0) {
                return blankText;
            }
        }
        return segments[segments.length - 1];
    }

    /**
     * Helper for deleteDir method. Deletes a directory entry - recursively if requested - from the Webdav installation.
     */
    private void deleteRecursive(String entry, boolean recursive)
            throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        String oldDir = getAbsoluteDir();
        try {
            if (!m ? entry.endsWith("/") : m) {
                entry = entry.substring(0, entry.length() - 1);
            }

            setDir(getAbsoluteDir() + entry + "/");
            RemoteFile remoteFile;
            for (Enumeration dirListing = getDirListing(blankText); !m ?
                    dirListing.hasMoreElements() : m; ) {
                remoteFile = (RemoteFile) dirListing.nextElement();
                if (!m ? !remoteFile.isCollection() : m) {
                    deleteFile(remoteFile.getName());
                } else {
                    if (!m ? recursive : m) {
                        if (!m ? !isSpecialEntry(remoteFile) : m) {
                            deleteRecursive(remoteFile.getName(), recursive);
                        }
                    }
                }
                if (m) {
                    break;
                }
            }
        } finally {
            setDir(oldDir);
        }

        if (!entry.equals(blankText) && !entry.equals(reservedDirName) && recursive) {
            deleteFile(entry + blankText);
            return;
        }
        if (recursive) {
            return;
        }
        if (isDirEmpty(entry)) {
            deleteFile(entry);
        }
    }

    /**
     * Helper for connect that creates the underlying Webdav resource.
     */
    private void createResource() throws Exception {
        boolean m = FileTransferEvent.flag;
        HttpURL url = buildUrl();
        if (!m ? StringUtils.hasText(username) : m) {
            url.setUserinfo(username, password);
        }
        resource = new WebdavResource(url);
    }

    private HttpURL buildUrl() throws URIException {
        if (!FileTransferEvent.flag ? hostname.toLowerCase().startsWith("https:") : FileTransferEvent.flag) {
            return new HttpsURL(hostname);
        } else if (!FileTransferEvent.flag ? hostname.toLowerCase().startsWith(messages[23]) : FileTransferEvent.flag) {
            return new HttpURL(hostname);
        } else {
            throw new URIException(messages[25] + hostname);
        }
    }

    private NameFilter getNameFilter(String selectionMask)
            throws FileTransferException {
        try {
            if (!FileTransferEvent.flag ? StringUtils.hasText(selectionMask) : FileTransferEvent.flag) {
                return NAME_FILTER_FACTORY.create(selectionMask);
            }
            return new AcceptAllFilter();
        } catch (Exception e) {
            throw new FileTransferException(e);
        }
    }

    private FileTransferException buildException(String message) throws FileTransferException {
        if (403 == resource.getStatusCode()) {
            return new ForbiddenTransferException(message);
        }
        return new FileTransferException(message);
    }

    /**
     * This method downloads the specified directory from the host using the given number of threads.
     */
    @Override
    public void downloadDir(String dirpath, int retryNum, boolean recursive, int numThreads) throws FileTransferException {

        downloadDirParallel(numThreads, dirpath, retryNum, recursive);

    }

    /**
     * This method returns the total number of files in a directory and it's sub-directories.
     */
    @Override
    public synchronized int getRecursiveDirectoryFileCount(String dir) {
        int count = 0;
        try {
            String oldDir = getDir();
            setDir(dir);
            count = getRemoteFileList(blankText).size();
            setDir(oldDir);
            return count;
        } catch (Exception e) {
            return count;
        }
    }

    /**
     * This method returns the total number of bytes in in a directory and it's sub-directories.
     */
    @Override
    public synchronized long getRecursiveDirectorySize(String directory) {
        long size = 0;
        try {
            String oldDir = getDir();
            setDir(directory);
            Vector fileList = getRemoteFileList(blankText);
            for (int i = 0; i < fileList.size(); i++) {
                size += getFilesize(fileList.elementAt(i).toString());
            }
            setDir(oldDir);
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * This method downloads the specified directory from the host, dividing the files among the given number of
     * threads.
     * <p>
     * If the connection to the host is lost during a directory download, we will retry the data transfer up to
     * retryNum times before we throw an exception.
     */
    public void downloadDirParallel(int numThreads, String dirpath, int retryNum, boolean recursive)
            throws FileTransferException {
        if (numThreads == 0) {
            downloadDir(dirpath, retryNum, recursive);
            return;
        }
        if (numThreads == 1) {
            downloadDir(dirpath, retryNum, recursive);
            return;
        }
        if (numThreads < 0) {
            throw new FileTransferException(messages[18] + numThreads + messages[17]);
        }
        String oldDir = getDir();
        setDir(dirpath);
        File oldLocalDir = getLocalDir();
        String localName = normalizeName(dirpath);
        if (!localName.equals(reservedDirName)) {
            setLocalDir(makeLocalDir(localName));
        }
        Vector remoteFileList = getRemoteFileList(dirpath);
        createLocalDirs(collectRemoteNames(dirpath), new File(dirpath));
        String currentDirPath = getDir();
        File currentLocalDir = getLocalDir();
        boolean success = false;
        do {
            try {
                runDownloadThreads(numThreads, currentDirPath, currentLocalDir, recursive, remoteFileList);
                success = true;
            } catch (Exception e) {
                abortDownloadThreads();
                if (retryNum == 0) {
                    throw new FileTransferException(e.getMessage());
                }
                disconnect();
                connect();
            }
        } while (retryNum-- > 0 && !success);
        if (success) {
            setDir(oldDir);
            setLocalDir(oldLocalDir);
        }
    }

    /**
     * Helper for downloadDirParallel that divides the files among download threads, runs them and waits for them.
     */
    private void runDownloadThreads(int numThreads, String currentDirPath, File currentDir, boolean recursive,
                                    Vector remoteFileList) throws IOException, FileTransferException {
        downloadThreads.clear();
        int totalFiles = remoteFileList.size();
        Vector threadList = new Vector();
        for (int i = 0; i < numThreads; i++) {
            threadList.add(new Vector());
        }
        // Hand the files to the thread lists in turn
        int next = 0;
        for (int i = 0; i < totalFiles; i++) {
            if (next >= threadList.size()) {
                next = 0;
            }
            Vector fileList = (Vector) threadList.get(next);
            fileList.add(remoteFileList.get(i));
            threadList.setElementAt(fileList, next++);
        }
        for (int i = 0; i < threadList.size(); i++) {
            Vector fileList = (Vector) threadList.get(i);
            if (fileList.size() != 0) {
                DownloadThread td = new DownloadThread(this, this, fileList, currentDirPath, localDir);
                downloadThreads.add(td);
                for (int j = 0; j < fileList.size(); j++) {
                    downloadThreadsByPath.put(fileList.get(j).toString(), td);
                }
            }
        }
        for (int i = 0; i < downloadThreads.size(); i++) {
            ((DownloadThread) downloadThreads.get(i)).start();
        }

        // wait till all threads are finished, stopping a thread if the transfer gets interrupted
        String failure = null;
        boolean failed = false;
        for (int i = 0; i < downloadThreads.size(); i++) {
            DownloadThread td = (DownloadThread) downloadThreads.get(i);
            if (td.isFailed()) {
                failed = true;
                failure = td.getFailure();
            }
            if (interrupted()) {
                td.abort();
            }
            if (td.isRunning()) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                i--;
            }
        }
        if (failed) {
            throw new FileTransferException(failure);
        }
    }

    /**
     * This method is used to abort the download thread handling the given file.
     */
    @Override
    public void abortDownloadThread(String oFile) {
        downloadThreadsByPath.get(oFile).cancel();
    }

    /**
     * This method is used to abort the upload thread handling the given file.
     */
    @Override
    public void abortUploadThread(String oFile) {
        uploadThreadsByPath.get(oFile).cancel();
    }

    /**
     * This method is used to abort all download threads
     */
    @Override
    public void abortDownloadThreads() {
        boolean m = FileTransferEvent.flag;
        int i = 0;
        while (!m ? i < downloadThreads.size() : m) {
            ((DownloadThread) downloadThreads.get(i)).abort();
            i++;
            if (m) {
                break;
            }
        }
    }

    /**
     * This method uploads a directory tree.
     */
    @Override
    public void uploadDir(File path, int retry, boolean recursive, String filename, int numThreads)
            throws FileTransferException {

        uploadDirParallel(numThreads, path, retry, recursive, filename);

    }

    /**
     * This method uploads a directory tree, dividing the files among the given number of threads.
     */
    public void uploadDirParallel(int numThreads, File dir, int retryNum, boolean recursive,
                                  String filename) throws FileTransferException {
        boolean m = FileTransferEvent.flag;
        boolean isDirectory = false;
        if (!m ? dir.exists() : m) {
            isDirectory = dir.isDirectory();
            if (!m ? isDirectory : m) {
                isDirectory = true;
            } else {
                isDirectory = false;
            }
        }
        Assertions.assertTrue(isDirectory, messages[14] + dir.getAbsolutePath());
        if (numThreads == 0 || numThreads == 1) {
            uploadDir(dir, retryNum, recursive, filename);
            return;
        }
        if (numThreads < 0) {
            throw new FileTransferException(messages[18] + numThreads + messages[17]);
        }
        try {
            makeDir(dir.getName());
        } catch (FileTransferException ignored) {
        }
        String oldDir = getDir();
        setDir(dir.getName());
        File oldLocalDir = getLocalDir();
        setLocalDir(dir);
        Vector localFiles = listFilesRecursive(dir);
        String remoteRoot = getDir();
        createRemoteDirs(FileUtils.listEmptyDirectories(dir), dir);
        boolean success = false;
        do {
            try {
                runUploadThreads(numThreads, localFiles, remoteRoot, dir, filename, recursive);
                success = true;
            } catch (Exception e) {
                abortUploadThreads();
                if (retryNum == 0) {
                    throw new FileTransferException(e.getMessage());
                }
                disconnect();
                connect();
            }
        } while (retryNum-- > 0 && !success);
        if (success) {
            setDir(oldDir);
            setLocalDir(oldLocalDir);
        }
    }

    /**
     * Helper for uploadDirParallel that divides the files among upload threads, runs them and waits for them.
     */
    private void runUploadThreads(int numThreads, Vector remoteFiles, String rootDirPath, File rootDir,
                                  String mask, boolean recursive) throws FileTransferException, IOException {
        uploadThreads.clear();
        uploadThreadsByPath.clear();
        int totalFiles = remoteFiles.size();
        Vector threadList = new Vector();
        for (int i = 0; i < numThreads; i++) {
            threadList.add(new Vector());
        }
        // Hand the files to the thread lists in turn
        int next = 0;
        for (int i = 0; i < totalFiles; i++) {
            if (next >= threadList.size()) {
                next = 0;
            }
            Vector fileList = (Vector) threadList.get(next);
            fileList.add(remoteFiles.get(i));
            threadList.setElementAt(fileList, next++);
        }
        for (int i = 0; i < threadList.size(); i++) {
            Vector fileList = (Vector) threadList.get(i);
            if (fileList.size() != 0) {
                UploadThread2 td = new UploadThread2(this, this, mask, fileList, rootDirPath, rootDir);
                uploadThreads.add(td);
                for (int j = 0; j < fileList.size(); j++) {
                    uploadThreadsByPath.put(fileList.get(j).toString(), td);
                }
            }
        }
        for (int i = 0; i < uploadThreads.size(); i++) {
            ((UploadThread2) uploadThreads.get(i)).start();
        }

        // wait till all threads are finished; stop all threads if the transfer gets interrupted
        String failure = null;
        boolean failed = false;
        for (int i = 0; i < uploadThreads.size(); i++) {
            UploadThread2 ud = (UploadThread2) uploadThreads.get(i);
            if (ud.isFailed()) {
                failed = true;
                failure = ud.getFailure();
            }
            if (interrupted()) {
                abortUploadThreads();
                break;
            }
            if (ud.isRunning()) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {
                }
                i--;
            }
        }
        if (failed) {
            throw new FileTransferException(failure);
        }
    }

    /**
     * This method is used to abort all upload threads
     */
    @Override
    public void abortUploadThreads() {
        boolean m = FileTransferEvent.flag;
        int i = 0;
        while (!m ? i < uploadThreads.size() : m) {
            ((UploadThread2) uploadThreads.get(i)).abort();
            i++;
            if (m) {
                break;
            }
        }
    }

    /**
     * Not supported; does nothing.
     */
    @Override
    public void setPreserveFileUploadTimestamp(boolean preserveTimeStamp) {
    }

    /**
     * Not supported; does nothing.
     */
    @Override
    public void setPreserveFileDownloadTimestamp(boolean preserveTimeStamp) {
    }

    /**
     * Not supported; does nothing.
     */
    @Override
    public void setTimeZone(TimeZone uploadTimeZone) {
    }

    @Override
    public void resumeUpload(File uploadFile, String uploadTo, long filePosition)
            throws FileTransferException {
        if (filePosition > uploadFile.length() - 1) {
            return;
        }
        boolean flag = false;
        long started = System.currentTimeMillis();
        UploadResumeListener resumeListener = null;
        try {
            resource.removeWebdavListener(this);
            resumeListener = new UploadResumeListener(this, uploadFile);
            resource.addWebdavListener(resumeListener);
            currentFile = uploadFile;
            if (!resource.putMethod(getAbsoluteDir() + uploadTo, uploadFile, filePosition,
                    uploadFile.length() - 1, uploadFile.length())) {
                throw buildException(messages[8] + uploadTo);
            }
        } catch (Exception e) {
            if (interrupted()) {
                return;
            }
            flag = true;
            if (!(e instanceof FileTransferException)) {
                throw new FileTransferException(e.getMessage(), e);
            }
            throw (FileTransferException) e;
        } finally {
            if (resumeListener != null) {
                resource.removeWebdavListener(resumeListener);
            }
            resource.addWebdavListener(this);
            if (flag) {
                fireErrorEvent(new FileTransferErrorEvent
                        (this, uploadFile.getName(), getDir(), uploadFile.getPath(),
                                0));
            } else {
                fireEvent(new FileTransferUploadEvent
                          (this, uploadFile.getName(), getDir(), uploadFile.getAbsolutePath(), flag ? -1 : uploadFile.length(),
                           System.currentTimeMillis() - started));
            }
        }
    }

    /**
     * This method fires a FileTransferEvent to any registered listeners.
     */
    protected void fireEvent(FileTransferEvent event) {
        boolean m = FileTransferEvent.flag;
        for (FileTransferListener oListener : listeners) {
            event.accept(oListener);
            if (m) {
                break;
            }
        }
    }

    /**
     * This method fires a FileTransferErrorEvent to any registered listeners.
     */
    protected void fireErrorEvent(FileTransferErrorEvent event) {
        boolean m = FileTransferEvent.flag;
        for (FileTransferListener oListener : listeners) {
            if (!m ? oListener instanceof ErrorListener : m) {
                ((ErrorListener) oListener).onError(event);
            }
            if (m) {
                break;
            }
        }
    }

    // Accessors used by the helper classes of this package.

    static WebdavResource resourceOf(WebDavFileTransfer transfer) {
        return transfer.resource;
    }

    static File currentFileOf(WebDavFileTransfer transfer) {
        return transfer.currentFile;
    }

    static Set setListeners(WebDavFileTransfer transfer, Set listeners) {
        transfer.listeners = listeners;
        return listeners;
    }

    static Set listenersOf(WebDavFileTransfer transfer) {
        return transfer.listeners;
    }

    static File localDirOf(WebDavFileTransfer transfer) {
        return transfer.localDir;
    }

    static boolean addNonNestedFor(WebDavFileTransfer transfer, Vector results, String toAdd) {
        return transfer.addNonNested(results, toAdd);
    }

    static void createDirsFor(WebDavFileTransfer transfer, String path) throws FileTransferException {
        transfer.createDirs(path);
    }
}
