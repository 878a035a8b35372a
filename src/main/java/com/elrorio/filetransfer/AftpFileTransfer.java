/*
 * Adapts the FileTransfer interface onto a protocol session object, fileService, which connect
 * creates and opens; until then it is null, so remote operations need connect to have run first.
 * Connection, security, rate, compression and logging settings live in mutable fields that are
 * read when connect or a transfer starts. Relative remote names are resolved against
 * currentRemoteDirectory and local names against currentLocalDirectory before any call to the
 * session. Transfers wrap the data stream in a counting stream and, for compressed transfers, a
 * progress stream, then report completion, errors and directory changes to the registered
 * listeners.
 */
package com.elrorio.filetransfer;

import com.elrorio.checksum.ChecksumCalculator;
import com.elrorio.ftpapplet.auth.Credentials;
import com.elrorio.inet.client.protocol.Handshake;
import com.elrorio.inet.client.OperationException;
import com.elrorio.inet.client.ProgressListener;
import com.elrorio.inet.client.ProtocolClient;
import com.elrorio.inet.client.SessionContract;
import com.elrorio.inet.client.TransferSession;
import com.elrorio.inet.client.ValueRangeException;
import com.elrorio.inet.client.protocol.messages.ErrorCode;
import com.elrorio.inet.client.protocol.messages.FileAttributes;
import com.elrorio.inet.client.protocol.messages.FileAttributesComparator;
import com.elrorio.util.ByteSizes;
import com.elrorio.util.EnumerationIterable;
import com.elrorio.util.FileUtils;
import com.elrorio.util.IoUtils;
import com.elrorio.util.Preconditions;
import com.elrorio.util.SourceMarker;
import com.elrorio.util.Stopwatch;
import com.elrorio.util.ThreadFactories;
import com.elrorio.util.TimePeriod;
import com.elrorio.util.TimeSpan;
import com.elrorio.io.crypto.CountingInputStream;
import com.elrorio.io.crypto.CountingOutputStream;
import com.elrorio.util.io.RandomAccessFileInputStream;
import com.elrorio.io.crypto.RandomAccessFileOutputStream;
import com.elrorio.logging.LogConfigurator;
import com.elrorio.util.logging.PrintStreamHandler;
import com.elrorio.logging.SimpleFormatter;
import com.elrorio.net.cidr.Endpoint;
import com.elrorio.net.cidr.Range;
import com.elrorio.util.net.protection.ConnectionProtector;
import com.elrorio.util.net.ssl.SslContexts;
import com.elrorio.util.net.tls.TlsConnectionProtector;
import com.elrorio.util.regex.RegexFactory;
import com.elrorio.util.filter.RegularFileFilter;
import com.elrorio.util.regex.StandardRegexFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Implements the FileTransfer interface over the AFTP client API.
 */
@SourceMarker
public class AftpFileTransfer
        implements FileTransfer {

    public static final int DEFAULT_PORT = 3000;

    private String hostname;
    private int port;
    /**
     * Held as a TimePeriod; getTimeout and setTimeout convert to and from milliseconds, and
     * connectionDescriptor passes it to the session in milliseconds.
     */
    private TimePeriod timeout;
    private String username;
    private String password;
    private SecurityMode securityMode;
    private KeyStore keyStore;
    private String keyStorePassword;
    private String wireEncoding;
    /**
     * Transfer mode code set by setAuto (0 or 2), setAscii (1) and setBinary (2); the short
     * constructors start at 2.
     */
    private int mode;
    private boolean useDebugMode;
    private PrintStream debugStream;
    /**
     * Final and handed unchanged to copies made by copy(), so level and handler changes made
     * through setDebug or setDebugStream reach every copy that shares it.
     */
    private final Logger logger;
    /**
     * The handler this instance last attached to the logger; adjustLogHandler closes and removes
     * it before attaching a new one.
     */
    private Handler logHandler;
    private String proxyType;
    private Endpoint proxyAddress;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * Base directory for relative local names in makeAbsoluteLocalPath; absolute names ignore it.
     */
    private File currentLocalDirectory;
    /**
     * Base for relative remote names in makeAbsoluteRemotePath; set by setDir and setDirUp and
     * reset to the root constant each time openFileService runs.
     */
    private String currentRemoteDirectory;
    private String dataProtectionAlgorithm;
    private int dataProtectionKeyLength;
    /**
     * Rates are stored as TimeSpan values and exposed through the getters and setters in base
     * units; both are passed to the session at connect.
     */
    private TimeSpan downloadRate;
    private TimeSpan uploadRate;

    private boolean useCongestionControl;
    /**
     * Consulted on each transfer with a file name and a byte count; replacing it affects only
     * transfers started afterwards.
     */
    private CompressionDecisionService compressionDecisionService;

    private boolean preserveTimestampOnUpload;
    private boolean preserveTimestampOnDownload;

    private TimeZone timeZone;

    /**
     * A CopyOnWriteArraySet, so raiseEvent iterates a snapshot and listeners can be added or
     * removed during dispatch; adding the same listener twice keeps a single entry.
     */
    private final Set<FileTransferListener> listeners;

    /**
     * Created fresh by each initFileService call and shut down by disconnect.
     */
    private ExecutorService executorService;
    /**
     * Null before the first connect; isConnected, interrupt and getImplementation check or expose
     * it directly.
     */
    private SessionContract fileService;
    /**
     * Volatile so interrupt can be called from a thread other than the one transferring; it stays
     * set until reset, which connect calls first.
     */
    private volatile boolean interrupted;

    /**
     * Volatile and replaced by each uploadDir call, so the abort methods, which may run on another
     * thread, act on the most recent operation.
     */
    private volatile UploadDirectoryOperation uploadDirectoryOperation;
    private volatile DownloadDirectoryOperation downloadDirectoryOperation;

    private static final String REMOTE_ROOT_PATH = "";
    private static final String FILE_SEPARATOR = "/";
    /**
     * Decoded once during class initialisation; decode interns the result.
     */
    private static final String PATH_TEMPLATE = decode("");
    private static final String FILE_LISTING_TEMPLATE = decode("");
    private static final TimePeriod DEFAULT_TIMEOUT = TimePeriod.ofMinutes(10L);
    private static final CompressionDecisionService DEFAULT_COMPRESSION_DECISION_SERVICE = new NoCompressionDecisionService();
    private static final String DEFAULT_DATA_PROTECTION_ALGORITHM = decode("");
    private static final int DEFAULT_DATA_PROTECTION_KEY_LENGTH = 16;
    /**
     * Used for both the download and the upload rate by the short constructors.
     */
    private static final TimeSpan DEFAULT_BIT_RATE = TimeSpan.fromKiloUnits(45000L);
    private static final boolean DEFAULT_USE_CONGESTION_CONTROL = true;
    private static final File DEFAULT_LOCAL_DIRECTORY = new File("");
    private static final RegexFactory REGEX_FACTORY = new StandardRegexFactory();
    /**
     * Passed to every ProgressOutputStream and ProgressInputStream built for compressed transfers.
     */
    private static final int PROGRESS_THRESHOLD = 102400;
    /**
     * Passed to each directory upload or download operation.
     */
    private static final TimePeriod ATTEMPT_PERIOD = TimePeriod.ofSeconds(10L);

    public AftpFileTransfer(String hostname,
                            int port,
                            TimePeriod timeout,
                            String username,
                            String password,
                            SecurityMode securityMode,
                            KeyStore keyStore,
                            String keyStorePassword,
                            String wireEncoding,
                            int mode,
                            boolean useDebugMode,
                            PrintStream debugStream,
                            Logger logger,
                            Handler logHandler,
                            String proxyType,
                            Endpoint proxyAddress,
                            String proxyUsername,
                            String proxyPassword,
                            File currentLocalDirectory,
                            String currentRemoteDirectory,
                            String dataProtectionAlgorithm,
                            int dataProtectionKeyLength,
                            TimeSpan downloadRate,
                            TimeSpan uploadRate,
                            boolean useCongestionControl,
                            CompressionDecisionService compressionDecisionService,
                            boolean preserveTimestampOnUpload,
                            boolean preserveTimestampOnDownload,
                            TimeZone timeZone,
                            Set<FileTransferListener> listeners) {
        // Fields are assigned without checks here; the null checks live in the individual setters.
        this.hostname = hostname;
        this.port = port;
        this.timeout = timeout;
        this.username = username;
        this.password = password;
        this.securityMode = securityMode;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.wireEncoding = wireEncoding;
        this.mode = mode;
        this.useDebugMode = useDebugMode;
        this.debugStream = debugStream;
        this.logger = logger;
        this.logHandler = logHandler;
        this.proxyType = proxyType;
        this.proxyAddress = proxyAddress;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.currentLocalDirectory = currentLocalDirectory;
        this.currentRemoteDirectory = currentRemoteDirectory;
        this.dataProtectionAlgorithm = dataProtectionAlgorithm;
        this.dataProtectionKeyLength = dataProtectionKeyLength;
        this.downloadRate = downloadRate;
        this.uploadRate = uploadRate;
        this.useCongestionControl = useCongestionControl;
        this.compressionDecisionService = compressionDecisionService;
        this.preserveTimestampOnUpload = preserveTimestampOnUpload;
        this.preserveTimestampOnDownload = preserveTimestampOnDownload;
        this.timeZone = timeZone;
        // Copying into a new set means later add or remove calls never touch the caller's
        // collection; a null collection fails in the CopyOnWriteArraySet constructor.
        this.listeners = new CopyOnWriteArraySet<FileTransferListener>(listeners);
    }

    public AftpFileTransfer(String hostname, int port, String username, String password, SecurityMode securityMode) {
        // Defaults: binary mode (2), no key store, no proxy, no debug stream, timestamps preserved
        // in both directions, the JVM default time zone and no listeners.
        this(
                hostname,
                port,
                DEFAULT_TIMEOUT,
                username,
                password,
                securityMode,
                null,
                null,
                null,
                2,
                false,
                null,
                Logger.getLogger(decode("")),
                null,
                null,
                null,
                null,
                null,
                DEFAULT_LOCAL_DIRECTORY,
                REMOTE_ROOT_PATH,
                DEFAULT_DATA_PROTECTION_ALGORITHM,
                DEFAULT_DATA_PROTECTION_KEY_LENGTH,
                DEFAULT_BIT_RATE,
                DEFAULT_BIT_RATE,
                DEFAULT_USE_CONGESTION_CONTROL,
                DEFAULT_COMPRESSION_DECISION_SERVICE,
                true,
                true,
                TimeZone.getDefault(),
                Collections.<FileTransferListener>emptySet()
        );
    }

    public AftpFileTransfer(String hostname, int port, String username, String password) {
        // Plain connection without TLS.
        this(hostname, port, username, password, SecurityMode.NO_PROTECTION);
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        // Setters with Preconditions.checkNotNull reject null; setPort and setTimeout accept any
        // value.
        Preconditions.checkNotNull(hostname);
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getTimeout() {
        return timeout.toMillis();
    }

    public void setTimeout(long timeout) {
        // Milliseconds, converted back by getTimeout.
        this.timeout = TimePeriod.ofMillis(timeout);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        Preconditions.checkNotNull(username);
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        Preconditions.checkNotNull(password);
        this.password = password;
    }

    public int getMode() {
        return mode;
    }

    public void setAscii() {
        this.mode = 1;
    }

    public void setAuto(boolean auto) {
        // 0 selects automatic mode, otherwise binary mode is used
        this.mode = auto ? 0 : 2;
    }

    public void setBinary() {
        this.mode = 2;
    }

    public boolean getPassive() {
        // Fixed at true; setPassive below does not change it.
        return true;
    }

    public void setPassive(boolean ignored) {
        // nothing to do
    }

    public int getBlockTransferSize() {
        // Fixed at zero; setBlockTransferSize does not store its argument.
        return 0;
    }

    public void setBlockTransferSize(int size) {
        // nothing to do
    }

    public String getWireEncoding() {
        return wireEncoding;
    }

    public void setWireEncoding(String wireEncoding) {
        Preconditions.checkNotNull(wireEncoding);
        this.wireEncoding = wireEncoding;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        Preconditions.checkNotNull(securityMode);
        this.securityMode = securityMode;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        // Only read by connectionProtector when securityMode is not NO_PROTECTION.
        Preconditions.checkNotNull(keyStore);
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        Preconditions.checkNotNull(keyStorePassword);
        this.keyStorePassword = keyStorePassword;
    }

    public long getDownloadRate() {
        // Returned in base units; setDownloadRate builds a new TimeSpan from the same unit.
        return downloadRate.toBaseUnits();
    }

    public void setDownloadRate(long rate) {
        downloadRate = TimeSpan.fromBaseUnits(rate);
    }

    public long getUploadRate() {
        return uploadRate.toBaseUnits();
    }

    public void setUploadRate(long rate) {
        uploadRate = TimeSpan.fromBaseUnits(rate);
    }

    public boolean isUseCongestionControl() {
        return useCongestionControl;
    }

    public void setUseCongestionControl(boolean useCongestionControl) {
        this.useCongestionControl = useCongestionControl;
    }

    public void setCompressionDecision(Long threshold, String... patterns) {
        // Replaces the current decision service; threshold and patterns are interpreted by
        // PatternCompressionDecisionService.
        compressionDecisionService = new PatternCompressionDecisionService(threshold, patterns);
    }

    public void suppressCompressionDecision() {
        // Installs a fresh NoCompressionDecisionService, the same type as the default.
        compressionDecisionService = new NoCompressionDecisionService();
    }

    public boolean getDebug() {
        return useDebugMode;
    }

    public void setDebug(boolean debugMode) {
        useDebugMode = debugMode;
        // Sets the shared logger's levels to FINEST when on and OFF when off; the attached
        // handler's own level is not changed here.
        LogConfigurator.setLevels(logger, useDebugMode ? Level.FINEST : Level.OFF);
    }

    public PrintStream getDebugStream() {
        return debugStream;
    }

    public void setDebugStream(PrintStream debugStream) {
        Preconditions.checkNotNull(debugStream);
        this.debugStream = debugStream;
        // The handler is rebuilt against the new stream, unless the logger already has a
        // PrintStreamHandler on this exact stream.
        adjustLogHandler();
    }

    public void setProxyType(String type) {
        Preconditions.checkNotNull(type);
        proxyType = type;
    }

    public void setProxyHost(String host, int port) {
        // Takes effect at the next connect, when connectionDescriptor builds the Range from it.
        proxyAddress = new Endpoint(host, port);
    }

    public void setProxyAuthentication(String username, String password) {
        Preconditions.checkNotNull(username);
        proxyUsername = username;
        Preconditions.checkNotNull(password);
        proxyPassword = password;
    }

    public void clearProxySettings() {
    }

    public Object getImplementation() {
        // Null before connect; afterwards it is the session created by whichever initFileService
        // call succeeded.
        return fileService;
    }

    public void addFileTransferListener(FileTransferListener listener) {
        Preconditions.checkNotNull(listener);
        // Null listeners are rejected; removing an absent listener is a no-op.
        listeners.add(listener);
    }

    public void removeFileTransferListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    public File getLocalDir() {
        return currentLocalDirectory;
    }

    public void setLocalDir(File path) {
        // A null path fails with a NullPointerException from path.exists() before the precondition
        // check runs; a missing path or a plain file is refused by Preconditions.checkArgument.
        Preconditions.checkArgument(path.exists() && path.isDirectory(), decode(""));
        currentLocalDirectory = path;
    }

    public Enumeration getLocalDirListing() {
        // listFiles returns null when the directory cannot be read or no longer exists, which
        // becomes an empty enumeration here.
        File[] contents = currentLocalDirectory.listFiles();
        List<File> listing = contents != null ? Arrays.asList(contents) : Collections.<File>emptyList();
        return new Vector<File>(listing).elements();
    }

    public Enumeration getLocalDirListing(String regex) throws FileTransferException {
        try {
            // Errors while building the filter or listing are wrapped into FileTransferException.
            RegularFileFilter filter = new RegularFileFilter(REGEX_FACTORY.create(regex));
            File[] contents = currentLocalDirectory.listFiles(filter);
            return new Vector<File>(Arrays.asList(contents)).elements();
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public File makeLocalDir(String dir) {
        // Returns the resolved path even if creating the directory failed, since exceptions are
        // swallowed; on success the value returned by ensureDirectory replaces it.
        File result = makeAbsoluteLocalPath(dir);
        try {
            result = FileUtils.ensureDirectory(result);
        } catch (Exception ex) {
            // nothing to do
        }
        return result;
    }

    public void connect()
            throws FileTransferException {
        // Clears the interrupted flag first so a leftover interrupt does not mark the new
        // session's transfers.
        reset();
        try {
            // The TransferSession path is tried first; a ValueRangeException from creating or
            // opening it sends control to the ProtocolClient path below.
            initFileService3();
            openFileService();
            return;
        } catch (ValueRangeException ex) {
            // falls back to initFileService2 below
        } catch (OperationException opex) {
            // processOperationException throws on every path, so the return only satisfies the
            // compiler.
            processOperationException(opex);
            return;
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
        try {
            // Second attempt with ProtocolClient; its errors are mapped the same way, with no
            // further fallback.
            initFileService2();
            openFileService();
        } catch (OperationException opex) {
            processOperationException(opex);
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void disconnect() {
        // Safe to call repeatedly: nothing happens when no session exists or it is already closed.
        if (!isConnected()) {
            return;
        }
        // The disconnected event is raised after close and before the executor is stopped, so
        // listeners see it while the executor still exists.
        fileService.close();
        raiseEvent(new FileTransferDisconnectedEvent(this, hostname));
        executorService.shutdownNow();
    }

    public boolean isConnected() {
        // True only when a session exists and reports itself open.
        return fileService != null && !fileService.isClosed();
    }

    public void setPreserveFileUploadTimestamp(boolean preserve) {
        preserveTimestampOnUpload = preserve;
    }

    public void setPreserveFileDownloadTimestamp(boolean preserve) {
        preserveTimestampOnDownload = preserve;
    }

    public void setTimeZone(TimeZone value) {
        // Null restores the JVM default time zone.
        timeZone = value != null ? value : TimeZone.getDefault();
    }

    public String getDir() {
        return currentRemoteDirectory;
    }

    public void setDir(String path)
            throws FileTransferException {
        try {
            // The path is resolved and its attributes fetched before anything changes; if it is
            // not a directory the exception is wrapped and currentRemoteDirectory stays as it was.
            String absolutePath = makeAbsoluteRemotePath(path);
            FileAttributes attrs = fileService.getAttributes(absolutePath);
            if (!attrs.isDirectory()) {
                throw new Exception(String.format(decode(""), path));
            }
            currentRemoteDirectory = absolutePath;
            // Listeners get the event only after a successful change and with the resolved
            // absolute path.
            raiseEvent(new FileTransferChangeDirEvent(this, currentRemoteDirectory));
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void setDirUp()
            throws FileTransferException {
        // Works on the string alone with no server call: for "/a/b" the last separator is at index
        // 2, giving "/a"; for "/a" it is at index 0, which is not above 0, so the root constant is
        // used.
        int separatorPosition = currentRemoteDirectory.lastIndexOf(FILE_SEPARATOR);
        if (separatorPosition > 0) {
            currentRemoteDirectory = currentRemoteDirectory.substring(0, separatorPosition);
        } else {
            currentRemoteDirectory = REMOTE_ROOT_PATH;
        }
        raiseEvent(new FileTransferChangeDirEvent(this, currentRemoteDirectory));
    }

    public Enumeration getDirListing(String regex)
            throws FileTransferException {
        // The regex goes to String.matches, which must match the whole entry name, not just part
        // of it.
        return getDirListing(currentRemoteDirectory, regex);
    }

    public Enumeration getDirListing()
            throws FileTransferException {
        // ".*" matches any whole name, so every entry in the current remote directory is returned.
        return getDirListing(".*");
    }

    public String getDirListingAsString(String regex)
            throws FileTransferException {
        // Each entry is formatted by formatRemoteFile and appended; any separator between entries
        // comes from the template.
        Iterable<RemoteFile> listing = EnumerationIterable.fromEnumeration(getDirListing(regex));
        StringBuilder result = new StringBuilder();
        for (RemoteFile file : listing) {
            result.append(formatRemoteFile(file));
        }
        return result.toString();
    }

    public String getDirListingAsString()
            throws FileTransferException {
        return getDirListingAsString(decode(""));
    }

    public Enumeration getNameListing(String regex)
            throws FileTransferException {
        Iterable<RemoteFile> listing = EnumerationIterable.fromEnumeration(getDirListing(regex));
        // Collects bare entry names in the sorted order produced by getDirListing.
        Vector<String> names = new Vector<String>();
        for (RemoteFile remoteFile : listing) {
            names.add(remoteFile.getFilename());
        }
        return names.elements();
    }

    public Enumeration getNameListing()
            throws FileTransferException {
        return getNameListing(decode(""));
    }

    public Enumeration getDirListing(String remoteDir, String regex)
            throws FileTransferException {
        try {
            // The listing is sorted with FileAttributesComparator before filtering, so results
            // come back in that order; an invalid regex throws inside the loop and is wrapped.
            String absolutePath = makeAbsoluteRemotePath(remoteDir);
            List<FileAttributes> listing = fileService.list(absolutePath);
            Collections.sort(listing, new FileAttributesComparator());
            Vector<RemoteFile> result = new Vector<RemoteFile>();
            for (FileAttributes attrs : listing) {
                // Full-name match against the bare entry name, not the path.
                if (attrs.name.matches(regex)) {
                    result.add(asRemoteFile(attrs));
                }
            }
            return result.elements();
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public Vector getRemoteFileList(String remoteDir) throws FileTransferException {
        Vector<String> paths = new Vector<String>();
        // Entries from listRecursive already carry absolute paths, so these strings are absolute
        // too.
        for (RemoteFile file : getDirListingRecursive(remoteDir)) {
            paths.add(file.getFilename());
        }
        return paths;
    }

    public long getRecursiveDirectorySize(String remoteDir) throws FileTransferException {
        long result = 0;
        for (RemoteFile file : getDirListingRecursive(remoteDir)) {
            // Only files are summed; directory entries never reach the list from listRecursive.
            result += file.getFilesize();
        }
        return result;
    }

    public int getRecursiveDirectoryFileCount(String remoteDir) throws FileTransferException {
        // Counts files only, across all nested levels.
        return getDirListingRecursive(remoteDir).size();
    }

    public Vector<RemoteFile> getDirListingRecursive(String remoteDir) throws FileTransferException {
        try {
            // Resolution happens once here; listRecursive then builds child paths from the
            // resolved folder.
            String absolutePath = makeAbsoluteRemotePath(remoteDir);
            return listRecursive(absolutePath);
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public long getFilesize(String filename) throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(filename);
            // Callers in this class pass paths that are already resolved; a path beginning with
            // "/" passes through makeAbsoluteRemotePath unchanged.
            FileAttributes attrs = fileService.getAttributes(absolutePath);
            return attrs.size;
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public Date getFileTimestamp(String filename)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(filename);
            FileAttributes attrs = fileService.getAttributes(absolutePath);
            // modificationTime is given to Date as milliseconds since the epoch.
            return new Date(attrs.modificationTime);
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void setFileTimestamp(String filename, Date timestamp)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(filename);
            // The Date is sent as epoch milliseconds via getTime().
            fileService.setModificationTime(absolutePath, timestamp.getTime());
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void setFileModificationTime(String filename, Date timestamp)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(filename);
            // Same session call as setFileTimestamp, with the same resolution and wrapping.
            fileService.setModificationTime(absolutePath, timestamp.getTime());
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public boolean sameChecksum(File localFile, String remoteFilename)
            throws FileTransferException {
        try {
            // The local hash is computed by ChecksumCalculator over the whole file and the remote
            // one by the session; Arrays.equals compares them byte by byte and returns false on a
            // length difference.
            byte[] localFileHash = getFileHash(localFile);
            String absolutePath = makeAbsoluteRemotePath(remoteFilename);
            byte[] remoteFileHash = fileService.getChecksum(absolutePath);
            return Arrays.equals(localFileHash, remoteFileHash);
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void renameFile(String oldFilename, String newFilename)
            throws FileTransferException {
        try {
            String oldPath = makeAbsoluteRemotePath(oldFilename);
            String newPath = makeAbsoluteRemotePath(newFilename);
            fileService.rename(oldPath, newPath);
            // The rename event carries the names as the caller gave them, plus the current remote
            // directory.
            raiseEvent(new FileTransferRenameFileEvent(this, oldFilename, newFilename, currentRemoteDirectory));
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void makeDir(String dir)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(dir);
            // The event carries the name as given, not the resolved path.
            fileService.makeDirectory(absolutePath);
            raiseEvent(new FileTransferCreateDirEvent(this, dir, currentRemoteDirectory));
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void makeDirRecursive(String dir)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(dir);
            // Issues a single makeDirectory call for the full resolved path, exactly as makeDir
            // does.
            fileService.makeDirectory(absolutePath);
            raiseEvent(new FileTransferCreateDirEvent(this, dir, currentRemoteDirectory));
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void deleteFile(String filename)
            throws FileTransferException {
        // Passing false makes delete raise a file-deleted event rather than a directory-deleted
        // one.
        String absolutePath = makeAbsoluteRemotePath(filename);
        delete(absolutePath, false);
    }

    public void deleteDir(String dir)
            throws FileTransferException {
        deleteDir(dir, false);
    }

    public void deleteDir(String dir, boolean deleteFiles)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(dir);
            // deleteFiles is passed straight to the session's delete; the event is raised only
            // after it returns.
            fileService.delete(absolutePath, deleteFiles);
            raiseEvent(new FileTransferDeleteDirEvent(this, dir, currentRemoteDirectory));
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public boolean exists(String filename)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(filename);
            // Existence is tested by fetching attributes: success means true, NO_SUCH_FILE means
            // false, and any other error is wrapped and thrown.
            fileService.getAttributes(absolutePath);
            return true;
        } catch (OperationException ex) {
            if (ex.errorCode == ErrorCode.NO_SUCH_FILE) {
                return false;
            }
            throw FileTransferException.wrap(ex);
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void mdelete(String regex)
            throws FileTransferException {
        // Matches are taken from the current remote directory; the directory flag of each entry
        // only selects which event delete raises.
        Iterable<RemoteFile> remoteFiles = EnumerationIterable.fromEnumeration(getDirListing(regex));
        for (RemoteFile file : remoteFiles) {
            delete(makeAbsoluteRemotePath(file.getFilename()), file.isDirectory());
        }
    }

    public void download(OutputStream outputStream, String filename)
            throws FileTransferException {
        try {
            // Order: resolve, fetch size, decide compression, build the stream chain, then
            // transfer; the size is fetched before the transfer so progress can be reported
            // against it.
            String absolutePath = makeAbsoluteRemotePath(filename);
            long size = getFilesize(absolutePath);
            boolean useCompression = useCompressionForDownload(absolutePath);
            // With compression on, progress comes from this ProgressOutputStream and
            // downloadListener returns NONE; with it off, the listener reports progress instead,
            // so progress never comes from both.
            OutputStream compatibleStream = useCompression
                    ? new ProgressOutputStream(this, outputStream, filename, currentRemoteDirectory, "", 0, size, PROGRESS_THRESHOLD)
                    : outputStream;
            // Counts the bytes passed on toward the caller's stream; that count, not the remote
            // size, goes into the download event.
            CountingOutputStream countingStream = new CountingOutputStream(compatibleStream);
            ProgressListener listener = downloadListener(filename, currentRemoteDirectory, "", 0, size, useCompression);
            Stopwatch stopwatch = new Stopwatch();
            fileService.download(absolutePath, 0, countingStream, useCompression, listener);
            // The caller's stream is not closed here; the caller owns it.
            raiseTransferDownloadEvent(filename, "", countingStream.getCount(), stopwatch.elapsed());
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public File download(String filename)
            throws FileTransferException {
        try {
            // Delegates with the remote name reused as the local name, resolved against the local
            // directory.
            return download(filename, filename);
        } catch (Exception ex) {
            // Direction code 1 is the same value downloadListener passes for downloads; the event
            // is raised before the exception is rethrown.
            raiseErrorEvent(new FileTransferErrorEvent(
                    this,
                    filename,
                    getDir(),
                    getLocalDir().getPath() + File.separator + filename,
                    1
            ));
            throw new FileTransferException(ex.getMessage(), ex);
        }
    }

    public File download(String remoteFilename, String localFilename)
            throws FileTransferException {
        CountingOutputStream countingStream = null;
        try {
            // The local file is resolved against currentLocalDirectory unless the name is
            // absolute, and written from offset 0.
            String absolutePath = makeAbsoluteRemotePath(remoteFilename);
            long size = getFilesize(absolutePath);
            File localFile = makeAbsoluteLocalPath(localFilename);
            boolean useCompression = useCompressionForDownload(absolutePath);
            OutputStream randomAccessStream = new RandomAccessFileOutputStream(localFile, 0);
            OutputStream compatibleStream = useCompression
                    ? new ProgressOutputStream(
                    this,
                    randomAccessStream,
                    remoteFilename,
                    currentRemoteDirectory,
                    localFile.getAbsolutePath(),
                    0,
                    size,
                    PROGRESS_THRESHOLD
            ) : randomAccessStream;
            // The outermost wrapper is kept so the finally block can close the chain after a
            // success or a failure.
            countingStream = new CountingOutputStream(compatibleStream);
            ProgressListener listener = downloadListener(
                    remoteFilename,
                    currentRemoteDirectory,
                    localFile.getAbsolutePath(),
                    0,
                    size,
                    useCompression
            );
            Stopwatch stopwatch = new Stopwatch();
            fileService.download(absolutePath, 0, countingStream, useCompression, listener);
            raiseTransferDownloadEvent(remoteFilename, localFile.getAbsolutePath(), countingStream.getCount(), stopwatch.elapsed());
            // Returns the resolved local file, which may differ from the name passed in when that
            // name was relative.
            return localFile;
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        } finally {
            IoUtils.closeQuietly(countingStream);
        }
    }

    public void resumeDownload(String filename, long bytesSoFar)
            throws FileTransferException {
        try {
            // Same delegation and error event pattern as download(String), keeping the remote name
            // as the local name.
            resumeDownload(filename, filename, bytesSoFar);
        } catch (Exception ex) {
            raiseErrorEvent(new FileTransferErrorEvent(
                    this,
                    filename,
                    getDir(),
                    getLocalDir().getPath() + File.separator + filename,
                    1
            ));
            throw new FileTransferException(ex.getMessage(), ex);
        }
    }

    public void resumeDownload(String remoteFilename, String localFilename, long bytesSoFar)
            throws FileTransferException {
        CountingOutputStream countingStream = null;
        try {
            // Resumes at bytesSoFar on both sides: the local file is written from that offset and
            // the server sends from it.
            String absolutePath = makeAbsoluteRemotePath(remoteFilename);
            long size = getFilesize(absolutePath);
            File localFile = makeAbsoluteLocalPath(localFilename);
            // Compression is decided on the remaining bytes: with a remote size of 1000 and
            // bytesSoFar 400, the service is asked about 600 bytes.
            boolean useCompression = useCompressionForDownload(absolutePath, bytesSoFar);
            OutputStream randomAccessStream = new RandomAccessFileOutputStream(localFile, bytesSoFar);
            OutputStream compatibleStream = useCompression
                    ? new ProgressOutputStream(
                    this,
                    randomAccessStream,
                    remoteFilename,
                    currentRemoteDirectory,
                    localFile.getAbsolutePath(),
                    bytesSoFar,
                    size,
                    PROGRESS_THRESHOLD
            ) : randomAccessStream;
            countingStream = new CountingOutputStream(compatibleStream);
            // The listener and the progress stream both start from bytesSoFar, so reported
            // progress is in terms of the whole file.
            ProgressListener listener = downloadListener(
                    remoteFilename,
                    currentRemoteDirectory,
                    localFile.getAbsolutePath(),
                    bytesSoFar,
                    size,
                    useCompression
            );
            Stopwatch stopwatch = new Stopwatch();
            fileService.download(absolutePath, bytesSoFar, countingStream, useCompression, listener);
            // The event's byte count covers only this call: in the 1000 and 400 example, a
            // completed resume reports 600.
            raiseTransferDownloadEvent(remoteFilename, localFile.getAbsolutePath(), countingStream.getCount(), stopwatch.elapsed());
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        } finally {
            IoUtils.closeQuietly(countingStream);
        }
    }

    public void downloadDir(String remoteDir)
            throws FileTransferException {
        // maxDepth 0 becomes a depth of 1 in the overload below; no deletion and no file limit.
        downloadDir(remoteDir, 0, false);
    }

    public void downloadDir(String remoteDir, int maxDepth, boolean delete)
            throws FileTransferException {
        downloadDir(remoteDir, maxDepth, delete, 0);
    }

    public void downloadDir(String remoteDir, int maxDepth, boolean delete, int fileLimit)
            throws FileTransferException {
        // depth is maxDepth plus one, never below 1: 0 gives 1, 2 gives 3, -5 gives 1;
        // Integer.MAX_VALUE overflows to a negative sum and also gives 1.
        int depth = Math.max(maxDepth + 1, 1);
        // Stored in the volatile field before applyTo runs, so abortDownloadThreads and
        // abortDownloadThread can reach this operation; a fileLimit of 0 or less is passed as
        // null.
        downloadDirectoryOperation = new DownloadDirectoryOperation(
                TransferAction.DEFAULT,
                remoteDir,
                delete,
                preserveTimestampOnDownload,
                depth,
                ATTEMPT_PERIOD,
                "",
                fileLimit > 0 ? Integer.valueOf(fileLimit) : null
        );
        downloadDirectoryOperation.applyTo(this);
    }

    public void mdownload(Enumeration files)
            throws FileTransferException {
        // Elements must be Strings, or the loop fails with a ClassCastException; the first failing
        // download ends the loop.
        Iterable<String> paths = EnumerationIterable.fromEnumeration(files);
        for (String filename : paths) {
            download(filename);
        }
    }

    public void mdownload(String regex)
            throws FileTransferException {
        // Directories in the listing are skipped; each file keeps its remote name locally.
        Iterable<RemoteFile> files = EnumerationIterable.fromEnumeration(getDirListing(regex));
        for (RemoteFile file : files) {
            if (!file.isDirectory()) {
                download(file.getFilename());
            }
        }
    }

    public void upload(InputStream inputStream, long size, String remoteFilename, boolean append)
            throws FileTransferException {
        try {
            // With append, the offset is the current remote size, or 0 if that lookup fails for
            // any reason.
            String absolutePath = makeAbsoluteRemotePath(remoteFilename);
            long offset = append ? getFileSizeSafe(absolutePath) : 0;
            // Stream uploads are never compressed, so progress always comes from the
            // TransferProgressListener.
            boolean useCompression = false;
            CountingInputStream countingStream = new CountingInputStream(inputStream);
            ProgressListener listener = uploadListener(remoteFilename, currentRemoteDirectory, "", offset, size, useCompression);
            Stopwatch stopwatch = new Stopwatch();
            fileService.upload(countingStream, absolutePath, offset, useCompression, listener);
            // The caller's stream is not closed here.
            raiseTransferUploadEvent(remoteFilename, "", countingStream.getCount(), stopwatch.elapsed());
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void upload(byte[] bytes, String remoteFilename)
            throws FileTransferException {
        upload(bytes, remoteFilename, false);
    }

    public void upload(byte[] bytes, String remoteFile, boolean append)
            throws FileTransferException {
        // The array length is used as the size for progress reporting.
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        upload(stream, bytes.length, remoteFile, append);
    }

    public void upload(File localFile)
            throws FileTransferException {
        try {
            upload(localFile, false);
        } catch (FileTransferException ex) {
            // Direction code 0 matches uploadListener's upload value; the original exception is
            // rethrown unchanged.
            raiseErrorEvent(new FileTransferErrorEvent(
                    this,
                    localFile.getName(),
                    getDir(),
                    localFile.getPath(),
                    0
            ));
            throw ex;
        }
    }

    public void upload(File localFile, boolean append)
            throws FileTransferException {
        upload(localFile, localFile.getName(), append);
    }

    public void upload(String extension, File localFile)
            throws FileTransferException {
        try {
            // Uploads under the name plus extension, then renames to the final name: "data.csv"
            // with ".part" goes up as "data.csv.part" and is then renamed to "data.csv"; if the
            // upload fails the rename is never attempted.
            String tmpFile = localFile.getName() + extension;
            upload(localFile, tmpFile);
            renameFile(tmpFile, localFile.getName());
        } catch (FileTransferException ex) {
            raiseErrorEvent(new FileTransferErrorEvent(
                    this,
                    localFile.getName(),
                    getDir(),
                    localFile.getPath(),
                    0
            ));
            throw ex;
        }
    }

    public void upload(File localFile, String remoteFilename)
            throws FileTransferException {
        upload(localFile, remoteFilename, false);
    }

    public void upload(File localFile, String remoteFilename, boolean append)
            throws FileTransferException {
        CountingInputStream countingStream = null;
        try {
            // The remote offset comes from the remote size when appending, while the local file is
            // read from its start, so the whole local file is sent beginning at that offset.
            String absolutePath = makeAbsoluteRemotePath(remoteFilename);
            long offset = append ? getFileSizeSafe(absolutePath) : 0;
            long size = localFile.length();
            // Compression is decided on the local file name and its full length.
            boolean useCompression = compressionDecisionService.shouldCompress(localFile.getName(), size);
            InputStream randomAccessStream = new RandomAccessFileInputStream(localFile, 0);
            InputStream compatibleStream = useCompression
                    ? new ProgressInputStream(
                    this,
                    randomAccessStream,
                    remoteFilename,
                    currentRemoteDirectory,
                    localFile.getAbsolutePath(),
                    offset,
                    size,
                    PROGRESS_THRESHOLD
            ) : randomAccessStream;
            countingStream = new CountingInputStream(compatibleStream);
            ProgressListener listener = uploadListener(
                    remoteFilename,
                    currentRemoteDirectory,
                    localFile.getAbsolutePath(),
                    offset,
                    size,
                    useCompression
            );
            Stopwatch stopwatch = new Stopwatch();
            // The chain is read from offset 0 of the local file; the finally block closes it
            // through the counting wrapper.
            fileService.upload(countingStream, absolutePath, offset, useCompression, listener);
            raiseTransferUploadEvent(remoteFilename, localFile.getAbsolutePath(), countingStream.getCount(), stopwatch.elapsed());
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        } finally {
            IoUtils.closeQuietly(countingStream);
        }
    }

    public void upload(String localFilename)
            throws FileTransferException {
        upload(localFilename, false);
    }

    public void upload(String localFilename, boolean append)
            throws FileTransferException {
        // The same string serves as local and remote name: "sub/a.txt" is read from the local
        // directory and written under the current remote directory.
        upload(localFilename, localFilename, append);
    }

    public void upload(String localFilename, String remoteFilename)
            throws FileTransferException {
        upload(localFilename, remoteFilename, false);
    }

    public void upload(String localFilename, String remoteFilename, boolean append)
            throws FileTransferException {
        // Only the local side is resolved here; the remote name is resolved by the File overload.
        File localFile = makeAbsoluteLocalPath(localFilename);
        upload(localFile, remoteFilename, append);
    }

    public String uploadUnique(String filename)
            throws FileTransferException {
        File localFile = makeAbsoluteLocalPath(filename);
        return uploadUnique(localFile);
    }

    public String uploadUnique(File localFile)
            throws FileTransferException {
        try {
            // The session picks a name within the current remote directory based on the local
            // file's name; the chosen name is returned to the caller.
            String uniqueFilename = fileService.uniqueFilename(currentRemoteDirectory, localFile.getName());
            upload(localFile, uniqueFilename);
            return uniqueFilename;
        } catch (IOException ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public String uploadUnique(InputStream inputStream, String stem)
            throws FileTransferException {
        try {
            String uniqueFilename = fileService.uniqueFilename(currentRemoteDirectory, stem);
            // available() is only an estimate by the InputStream contract; it is used solely as
            // the size for progress reporting.
            upload(inputStream, inputStream.available(), uniqueFilename, false);
            return uniqueFilename;
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public void resumeUpload(File localFile, String remoteFilename, long bytesSent)
            throws FileTransferException {
        CountingInputStream countingStream = null;
        try {
            String absolutePath = makeAbsoluteRemotePath(remoteFilename);
            // size is what remains: for a 5000-byte file with bytesSent 2000, compression is
            // decided on 3000 bytes and reading starts at local offset 2000.
            long size = localFile.length() - bytesSent;
            boolean useCompression = compressionDecisionService.shouldCompress(localFile.getName(), size);
            InputStream randomAccessStream = new RandomAccessFileInputStream(localFile, bytesSent);
            InputStream compatibleStream = useCompression
                    ? new ProgressInputStream(
                    this,
                    randomAccessStream,
                    localFile.getName(),
                    currentRemoteDirectory,
                    localFile.getAbsolutePath(),
                    bytesSent,
                    size,
                    PROGRESS_THRESHOLD
            ) : randomAccessStream;
            countingStream = new CountingInputStream(compatibleStream);
            // Progress is reported under the local file name, not remoteFilename.
            ProgressListener listener = uploadListener(
                    localFile.getName(),
                    currentRemoteDirectory,
                    localFile.getAbsolutePath(),
                    bytesSent,
                    size,
                    useCompression
            );
            Stopwatch stopwatch = new Stopwatch();
            fileService.upload(countingStream, absolutePath, bytesSent, useCompression, listener);
            raiseTransferUploadEvent(localFile.getName(), localFile.getAbsolutePath(), countingStream.getCount(), stopwatch.elapsed());
        } catch (Exception ex) {
            // Unlike the download path, this method raises the upload error event itself before
            // wrapping the exception.
            raiseErrorEvent(new FileTransferErrorEvent(
                    this,
                    localFile.getName(),
                    getDir(),
                    localFile.getPath(),
                    0
            ));
            throw FileTransferException.wrap(ex);
        } finally {
            IoUtils.closeQuietly(countingStream);
        }
    }

    public void resumeUpload(File localFile, long bytesSent)
            throws FileTransferException {
        resumeUpload(localFile, localFile.getName(), bytesSent);
    }

    public void resumeUpload(String localFilename, long bytesSent)
            throws FileTransferException {
        // The local name is resolved against currentLocalDirectory; the remote name becomes that
        // file's bare name.
        File localFile = makeAbsoluteLocalPath(localFilename);
        resumeUpload(localFile, bytesSent);
    }

    public void uploadDir(File localDir)
            throws FileTransferException {
        uploadDir(localDir, "");
    }

    public void uploadDir(File localDir, String remoteDir)
            throws FileTransferException {
        uploadDir(localDir, 0, false, remoteDir);
    }

    public void uploadDir(File localDir, int maxDepth, boolean delete, String remoteDir)
            throws FileTransferException {
        uploadDir(localDir, maxDepth, delete, remoteDir, 0);
    }

    public void uploadDir(File localDir, int maxDepth, boolean delete, String remoteDir, int fileLimit)
            throws FileTransferException {
        // Same depth rule as downloadDir: maxDepth plus one, never below 1, and a fileLimit of 0
        // or less becomes null.
        int depth = Math.max(maxDepth + 1, 1);
        uploadDirectoryOperation = new UploadDirectoryOperation(
                TransferAction.DEFAULT,
                localDir,
                remoteDir,
                delete,
                preserveTimestampOnUpload,
                depth,
                ATTEMPT_PERIOD,
                fileLimit > 0 ? Integer.valueOf(fileLimit) : null
        );
        // Stored in the volatile field first so the upload abort methods can reach this operation.
        uploadDirectoryOperation.applyTo(this);
    }

    public void mupload(Enumeration files)
            throws FileTransferException {
        Iterable<String> paths = EnumerationIterable.fromEnumeration(files);
        // Each element must be a String naming a local file relative to the local directory; the
        // first failure ends the loop.
        for (String filename : paths) {
            upload(filename);
        }
    }

    public void mupload(String regex)
            throws FileTransferException {
        // Directories are skipped; each file is uploaded through upload(File), which raises an
        // error event on failure.
        Iterable<File> files = EnumerationIterable.fromEnumeration(getLocalDirListing(regex));
        for (File file : files) {
            if (!file.isDirectory()) {
                upload(file);
            }
        }
    }

    public InputStream getInputStream(String remoteFilename, long offset)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(remoteFilename);
            // Opened without compression; the returned stream belongs to the caller, who must
            // close it.
            return fileService.openInputStream(absolutePath, offset, false);
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public OutputStream getOutputStream(String remoteFilename, long offset, boolean append)
            throws FileTransferException {
        try {
            String absolutePath = makeAbsoluteRemotePath(remoteFilename);
            // Opened without compression at the given offset; the caller owns and must close the
            // stream.
            return fileService.openOutputStream(absolutePath, offset, false);
        } catch (Exception ex) {
            throw FileTransferException.wrap(ex);
        }
    }

    public FileTransfer copy() {
        // The copy keeps the settings, both current directories and the same logger, handler, key
        // store and compression service objects, but no session, executor, interrupt flag or
        // directory operations, so it starts disconnected; its listener set is a new copy holding
        // the same listeners.
        return new AftpFileTransfer(
                hostname,
                port,
                timeout,
                username,
                password,
                securityMode,
                keyStore,
                keyStorePassword,
                wireEncoding,
                mode,
                useDebugMode,
                debugStream,
                logger,
                logHandler,
                proxyType,
                proxyAddress,
                proxyUsername,
                proxyPassword,
                currentLocalDirectory,
                currentRemoteDirectory,
                dataProtectionAlgorithm,
                dataProtectionKeyLength,
                downloadRate,
                uploadRate,
                useCongestionControl,
                compressionDecisionService,
                preserveTimestampOnUpload,
                preserveTimestampOnDownload,
                timeZone,
                listeners
        );
    }

    public void interrupt() {
        // The flag is set before the session is told, so a transfer that finishes meanwhile still
        // reports interrupted in its download event.
        interrupted = true;
        if (fileService == null) {
            return;
        }
        fileService.interrupt();
    }

    public boolean interrupted() {
        return interrupted;
    }

    public void reset() {
        // Only clears the flag; it does not undo an interrupt already passed to the session.
        interrupted = false;
    }

    public void abortUploadThreads() {
        // Does nothing if no directory upload has been started on this instance.
        if (uploadDirectoryOperation == null) {
            return;
        }
        uploadDirectoryOperation.abortAll();
    }

    public void abortDownloadThreads() {
        if (downloadDirectoryOperation == null) {
            return;
        }
        downloadDirectoryOperation.abortAll();
    }

    public void abortUploadThread(String filename) {
        if (uploadDirectoryOperation == null) {
            return;
        }
        // The name is wrapped in a File to match how upload operations identify files.
        uploadDirectoryOperation.abort(new File(filename));
    }

    public void abortDownloadThread(String filename) {
        if (downloadDirectoryOperation == null) {
            return;
        }
        // Download operations identify files by the name string as given.
        downloadDirectoryOperation.abort(filename);
    }

    public String getDataProtectionAlgorithm() {
        return dataProtectionAlgorithm;
    }

    public void setDataProtectionAlgorithm(String dataProtectionAlgorithm) {
        Preconditions.checkNotNull(dataProtectionAlgorithm);
        this.dataProtectionAlgorithm = dataProtectionAlgorithm;
    }

    public int getDataProtectionKeyLength() {
        return dataProtectionKeyLength;
    }

    public void setDataProtectionKeyLength(int dataProtectionKeyLength) {
        Preconditions.checkRange(dataProtectionKeyLength, 0L, decode(""));
        this.dataProtectionKeyLength = dataProtectionKeyLength;
    }

    private void initFileService2()
            throws Exception {
        // Builds the protector, credentials, a new single-thread executor and the connection
        // descriptor, then creates a ProtocolClient session; connect uses this only after the
        // TransferSession attempt fails with ValueRangeException.
        ConnectionProtector protector = connectionProtector();
        Credentials credentials = new Credentials(username, password);
        executorService = Executors.newSingleThreadExecutor(ThreadFactories.named(decode("")));
        Range connectionDescriptor = connectionDescriptor();
        fileService = ProtocolClient.create(
                securityMode.mode,
                credentials,
                protector,
                dataProtectionAlgorithm,
                dataProtectionKeyLength,
                logger,
                downloadRate,
                uploadRate,
                useCongestionControl,
                connectionDescriptor
        );
    }

    private void initFileService3()
            throws Exception {
        // Same inputs as initFileService2, but creates a TransferSession; connect tries it first.
        ConnectionProtector protector = connectionProtector();
        Credentials credentials = new Credentials(username, password);
        executorService = Executors.newSingleThreadExecutor(ThreadFactories.named(decode("")));
        Range connectionDescriptor = connectionDescriptor();
        fileService = TransferSession.create(
                securityMode.mode,
                credentials,
                protector,
                dataProtectionAlgorithm,
                dataProtectionKeyLength,
                logger,
                downloadRate,
                uploadRate,
                useCongestionControl,
                connectionDescriptor
        );
    }

    private void openFileService()
            throws IOException {
        // open runs before the directory reset and the connected event, so listeners hear of the
        // connection only once it is open.
        fileService.open();
        currentRemoteDirectory = REMOTE_ROOT_PATH;
        raiseEvent(new FileTransferConnectedEvent(this, hostname));
    }

    private ConnectionProtector connectionProtector()
            throws Exception {
        // The key store and its password are read only for the TLS branch, at connect time.
        if (securityMode == SecurityMode.NO_PROTECTION) {
            return ConnectionProtector.NONE;
        }
        // The SSLContext uses the configured key store with SslContexts.DEFAULT_TRUST; TLS
        // handshake events go to a TlsHandshakeListener bound to this instance.
        SSLContext sslContext = SslContexts.create(
                "TLS",
                keyStore,
                keyStorePassword,
                SslContexts.DEFAULT_TRUST,
                true
        );
        return new TlsConnectionProtector(
                sslContext,
                null,
                null,
                false,
                false,
                true,
                true,
                new TlsHandshakeListener(this)
        );
    }

    private void processOperationException(OperationException opex)
            throws FileTransferException {
        // Throws on every path: CONNECTION_REJECTED becomes ConnectionRejectedException, every
        // other code is wrapped.
        throw opex.errorCode == ErrorCode.CONNECTION_REJECTED
                ? new ConnectionRejectedException()
                : FileTransferException.wrap(opex);
    }

    private Range connectionDescriptor() {
        // proxyAddress stays null unless setProxyHost was called; the timeout goes in as
        // milliseconds.
        Endpoint endpoint = new Endpoint(hostname, port);
        return new Range(proxyAddress, endpoint, timeout.toMillis());
    }

    private File makeAbsoluteLocalPath(String additionalPath) {
        return makeAbsoluteLocalPath(currentLocalDirectory, additionalPath);
    }

    private File makeAbsoluteLocalPath(String currentFolder, String additionalPath) {
        return new File(currentFolder, additionalPath);
    }

    private File makeAbsoluteLocalPath(File currentFolder, String additionalPath) {
        // "/tmp/x" is kept as given, while "x" is placed under currentFolder.
        return new File(additionalPath).isAbsolute() ? new File(additionalPath) : new File(currentFolder, additionalPath);
    }

    private String makeAbsoluteRemotePath(String additionalPath) {
        return makeAbsoluteRemotePath(currentRemoteDirectory, additionalPath);
    }

    private String makeAbsoluteRemotePath(String currentFolder, String additionalPath) {
        // Trims whitespace and drops one trailing separator, then keeps absolute paths: " /etc/ "
        // gives "/etc"; "docs/" under "/home" gives "/home/docs"; "a" under "/" gives "/a",
        // avoiding a doubled separator.
        String trimmedPath = stripTrailingSeparator(additionalPath.trim());
        if (trimmedPath.startsWith("/")) {
            return trimmedPath;
        }
        if (!"/".equals(currentFolder)) {
            return String.format("%s/%s", currentFolder, trimmedPath);
        }
        return "/" + trimmedPath;
    }

    private String stripTrailingSeparator(String additionalPath) {
        // Strings of length 0 or 1 are returned as is, so "/" stays "/"; only one trailing
        // separator is removed, so "a//" becomes "a/".
        if (additionalPath.length() <= 1) {
            return additionalPath;
        }
        if (additionalPath.endsWith(FILE_SEPARATOR)) {
            return additionalPath.substring(0, additionalPath.length() - 1);
        }
        return additionalPath;
    }

    private Vector<RemoteFile> listRecursive(String folder)
            throws Exception {
        // Depth-first walk: files are added with their names replaced by absolute paths and
        // directories are descended into but not added; this listing is neither sorted nor
        // filtered.
        List<FileAttributes> listing = fileService.list(folder);
        Vector<RemoteFile> files = new Vector<RemoteFile>();
        for (FileAttributes attrs : listing) {
            String absolutePath = makeAbsoluteRemotePath(folder, attrs.name);
            if (!attrs.isDirectory()) {
                RemoteFile file = asRemoteFile(attrs);
                file.setFilename(absolutePath);
                files.add(file);
            } else {
                files.addAll(listRecursive(absolutePath));
            }
        }
        return files;
    }

    private long getFileSizeSafe(String absolutePath) {
        // Any failure, including a missing file, yields 0, so appending to a file that does not
        // exist starts at offset 0.
        long size;
        try {
            size = getFilesize(absolutePath);
        } catch (Exception ex) {
            size = 0;
        }
        return size;
    }

    private RemoteFile asRemoteFile(FileAttributes attrs) {
        // The filename is the bare entry name; listRecursive overwrites it with the absolute path
        // afterwards.
        return new RemoteFile(
                attrs.name,
                "",
                attrs.isDirectory(),
                false,
                attrs.size,
                new Date(attrs.modificationTime),
                attrs.readable,
                attrs.writable
        );
    }

    private String formatRemoteFile(RemoteFile remoteFile) {
        // flags are passed as 0 when set and 1 when not set
        return MessageFormat.format(
                FILE_LISTING_TEMPLATE,
                remoteFile.isDirectory() ? 0 : 1,
                remoteFile.getFilename(),
                remoteFile.isReadable() ? 0 : 1,
                remoteFile.isWritable() ? 0 : 1,
                ByteSizes.format(remoteFile.getFilesize()),
                remoteFile.getDate()
        );
    }

    private void delete(String absolutePath, boolean directory)
            throws FileTransferException {
        try {
            // The session is asked to delete with false in every case; directory only decides
            // which event is raised, and the event carries the absolute path.
            fileService.delete(absolutePath, false);
            if (directory) {
                raiseEvent(new FileTransferDeleteDirEvent(this, absolutePath, currentRemoteDirectory));
            } else {
                raiseEvent(new FileTransferDeleteFileEvent(this, absolutePath, currentRemoteDirectory));
            }
        } catch (Exception ex) {
            // Uses the FileTransferException constructor rather than wrap, so every failure gains
            // a new outer exception.
            throw new FileTransferException(ex);
        }
    }

    private byte[] getFileHash(File localFile)
            throws Exception {
        // Hashes the file from offset 0 through ChecksumCalculator.
        RandomAccessFileInputStream input = new RandomAccessFileInputStream(localFile, 0);
        return ChecksumCalculator.calculate(input);
    }

    private ProgressListener uploadListener(
            String filename,
            String currentDir,
            String path,
            long bytesSoFar,
            long size,
            boolean useCompression) {
        // Direction code 0 marks uploads; when compression is on the caller's ProgressInputStream
        // reports progress, so this returns NONE.
        return useCompression
                ? ProgressListener.NONE
                : new TransferProgressListener(this, filename, currentDir, path, 0, bytesSoFar, size);
    }

    private ProgressListener downloadListener(
            String filename,
            String currentDir,
            String path,
            long bytesSoFar,
            long size,
            boolean useCompression) {
        // Direction code 1 marks downloads, mirroring uploadListener.
        return useCompression
                ? ProgressListener.NONE
                : new TransferProgressListener(this, filename, currentDir, path, 1, bytesSoFar, size);
    }

    private void raiseTransferDownloadEvent(String filename, String path, long bytes, long elapsedTime) {
        // Download events carry the interrupted flag as it is after the transfer; upload events do
        // not carry it.
        raiseEvent(new FileTransferDownloadEvent(this, filename, currentRemoteDirectory, path, bytes, elapsedTime, interrupted));
    }

    private void raiseTransferUploadEvent(String filename, String path, long bytes, long elapsedTime) {
        raiseEvent(new FileTransferUploadEvent(this, filename, currentRemoteDirectory, path, bytes, elapsedTime));
    }

    void raiseEvent(FileTransferEvent event) {
        // Package-private so classes in this package can raise events; each event dispatches
        // itself through accept on each listener in the snapshot.
        for (FileTransferListener listener : listeners) {
            event.accept(listener);
        }
    }

    protected void raiseErrorEvent(FileTransferErrorEvent event) {
        // Only listeners that also implement ErrorListener receive error events.
        for (FileTransferListener listener : listeners) {
            if (listener instanceof ErrorListener) {
                ((ErrorListener) listener).onError(event);
            }
        }
    }

    private boolean useCompressionForDownload(String filename, long bytesToDownload)
            throws Exception {
        // Fetches attributes again and asks about the bytes still to come: a size of 1000 with 400
        // already present asks about 600, under the entry name from attrs.
        FileAttributes attrs = fileService.getAttributes(filename);
        long downloadSize = attrs.size - bytesToDownload;
        return compressionDecisionService.shouldCompress(attrs.name, downloadSize);
    }

    private boolean useCompressionForDownload(String filename)
            throws Exception {
        return useCompressionForDownload(filename, 0);
    }

    private void adjustLogHandler() {
        // The handler owned by this instance is closed and removed first; a new one is added only
        // if the logger has no PrintStreamHandler on debugStream yet.
        closeLogHandler();
        if (logHandlerExists()) {
            return;
        }
        logHandler = new PrintStreamHandler(debugStream, new SimpleFormatter());
        // The new handler copies the logger's level, using OFF when the logger has none set.
        Level loggerLevel = logger.getLevel();
        if (loggerLevel == null) {
            loggerLevel = Level.OFF;
        }
        logHandler.setLevel(loggerLevel);
        logger.addHandler(logHandler);
    }

    private void closeLogHandler() {
        if (logHandler == null) {
            return;
        }
        logHandler.close();
        logger.removeHandler(logHandler);
    }

    private boolean logHandlerExists() {
        // Streams are compared by identity, so a different stream object on the same target counts
        // as absent.
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof PrintStreamHandler) {
                PrintStreamHandler existingLogHandler = (PrintStreamHandler) handler;
                if (existingLogHandler.getStream() == debugStream) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Protection of the control connection; each mode logs in with its handshake.
     */
    public enum SecurityMode {
        NO_PROTECTION,
        TLS;

        /**
         * Each constant builds its own Handshake during enum initialisation; initFileService
         * passes it to the session factory.
         */
        public final Handshake mode = new Handshake();

        /**
         * Exact, case-sensitive match on the constant name; null or an unknown name gives
         * NO_PROTECTION.
         */
        public static SecurityMode modeFor(String name) {
            for (SecurityMode securityMode : values()) {
                if (securityMode.name().equals(name)) {
                    return securityMode;
                }
            }
            return NO_PROTECTION;
        }
    }

    /**
     * Reverses the character masking applied to the stored string constants.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its index modulo 5; XOR undoes
        // itself, so running the same loop again restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 17;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
