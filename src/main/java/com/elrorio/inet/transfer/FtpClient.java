/*
 * Provides the shared state and helpers for file transfer clients, and leaves all protocol work
 * (connecting, logging in, listing, moving data, renaming, deleting, changing directories) to
 * subclasses through abstract methods. Most settings sit behind synchronized accessors that lock
 * this object, while abort() and isAborted() skip the lock and rely on a volatile field instead. A
 * few concrete methods are built on the abstract ones: formatListing joins listFiles results,
 * deleteDirectory walks a directory with printWorkingDirectory, changeDirectory and listFiles, and
 * login() and setRemoteOption forward to login(String, String) and sendCommand. NodeVisitor
 * listeners sit in a Vector that is copied on each change and are handed Node objects by
 * notifyListeners. Several helpers branch on the static Node.mode: at 0 they take their full path,
 * and otherwise they stop early or skip checks.
 */
package com.elrorio.inet.transfer;

import com.elrorio.inet.client.core.util.Options;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public abstract class FtpClient {
	/**
	 * The constructor's starting value for timeout, 30000. setTimeout replaces it.
	 */
	protected static final int DEFAULT_TIMEOUT = 30000;

	/**
	 * The starting value of debugOutput, so logDebug prints nothing until setDebugOutput(true) is
	 * called.
	 */
	protected static final boolean DEBUG = false;

	protected static final int DEFAULT_FTP_PORT = 21;

    protected static final int DEFAULT_SFTP_PORT = 22;

	/**
	 * The starting bufferSize, 8192 bytes. setBufferSize accepts only positive replacements.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private static final int NO_VALUE = -1;

	/**
	 * NodeVisitor entries. addListener and removeListener never edit this Vector in place; each
	 * builds a copy and swaps the reference, so a Vector that is already being iterated keeps its
	 * contents.
	 */
	private Vector listeners;

	protected FileTransferClient listener;

	protected int timeout;

	protected boolean passive;

	protected int retries;

	protected int bufferSize;

	protected String currentPath;

	protected String localDirectory;

	protected int connectionCount;

	protected String remoteSystem;

	protected String serverBanner;

	protected String lastResponse;

	protected String status;

	/**
	 * Volatile so that abort(), which takes no lock, can raise the flag while another thread holds
	 * this object's monitor and the running thread still sees the change.
	 */
	protected volatile boolean aborted;

	protected String proxyHost;

	protected String proxyUser;

	protected boolean debugOutput;

	protected PrintStream log;

	protected boolean echoCommands;

	protected String encoding;

	protected String replyText;

	protected boolean binaryMode;

	/**
	 * The port value that the constructor and reset() both assign to port.
	 */
	private static final int DEFAULT_PORT = 1080;

	/**
	 * Assigned once in the static block. The constructor and reset() both install it as directory.
	 */
	private static final String DEFAULT_DIRECTORY;

	protected String username;

	protected String password;

	protected String host;

	protected int port;

	protected String directory;

	private boolean connected;

	private boolean secure;

	/**
	 * Starts as the zone whose ID is MESSAGES[3]. TimeZone.getTimeZone returns GMT for an ID it
	 * does not recognize.
	 */
	private TimeZone timeZone;
	/**
	 * The target server and its login, kept apart from host, port, username and password. login()
	 * with no arguments reads user and userPassword.
	 */
	private String serverHost;
	private int serverPort;
	private String user;
	private String userPassword;
	protected String listCommand;
	protected int dataTimeout;
	protected int idleTimeout;
	private boolean preserveTimestamps;
	private boolean retryEnabled;
	private boolean cacheEnabled;
	protected boolean autoMode;
	protected boolean enforceAscii;
	protected int retryDelay;
	protected boolean autoReconnect;

	/**
	 * Six strings filled by the static block. Index 0 starts the bad buffer size message, 1 is the
	 * prefix tested in logDebug, 2 is the line printed in its place, 3 is the time zone ID, 4
	 * follows each entry in formatListing, and 5 is the name that deleteDirectory leaves alone.
	 */
	private static final String[] MESSAGES;

	// decodes the obfuscated string constants
	static {
		// All seven strings here are built the same way: each char is XORed with a key picked by
		// its index mod 5 from 52, 113, 22, 100, 48, and the result is interned. Indexes 0 and 5
		// use 52, indexes 1 and 6 use 113, and so on.
		String[] strings = new String[6];
		char[] chars = "".toCharArray();
		int length = chars.length;
		for (int index = 0; length > index; index++) {
			char c = chars[index];
			int key = 0;
			switch (index % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 48;
					break;
			}
			chars[index] = (char) (c ^ key);
		}
		// DEFAULT_DIRECTORY is final and has no initializer, so it must be assigned here, before
		// any constructor runs.
		DEFAULT_DIRECTORY = new String(chars).intern();
		char[] chars0 = "".toCharArray();
		int length0 = chars0.length;
		for (int index = 0; length0 > index; index++) {
			char c = chars0[index];
			int key = 0;
			switch (index % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 48;
					break;
			}
			chars0[index] = (char) (c ^ key);
		}
		strings[0] = new String(chars0).intern();
		char[] chars1 = "".toCharArray();
		int length1 = chars1.length;
		for (int index = 0; length1 > index; index++) {
			char c = chars1[index];
			int key = 0;
			switch (index % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 48;
					break;
			}
			chars1[index] = (char) (c ^ key);
		}
		strings[1] = new String(chars1).intern();
		char[] chars2 = "".toCharArray();
		int length2 = chars2.length;
		for (int index = 0; length2 > index; index++) {
			char c = chars2[index];
			int key = 0;
			switch (index % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 48;
					break;
			}
			chars2[index] = (char) (c ^ key);
		}
		strings[2] = new String(chars2).intern();
		char[] chars3 = "".toCharArray();
		int length3 = chars3.length;
		for (int index = 0; length3 > index; index++) {
			char c = chars3[index];
			int key = 0;
			switch (index % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 48;
					break;
			}
			chars3[index] = (char) (c ^ key);
		}
		strings[3] = new String(chars3).intern();
		char[] chars4 = "".toCharArray();
		int length4 = chars4.length;
		for (int index = 0; length4 > index; index++) {
			char c = chars4[index];
			int key = 0;
			switch (index % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 48;
					break;
			}
			chars4[index] = (char) (c ^ key);
		}
		strings[4] = new String(chars4).intern();
		char[] chars5 = "".toCharArray();
		int length5 = chars5.length;
		for (int index = 0; length5 > index; index++) {
			char c = chars5[index];
			int key = 0;
			switch (index % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 48;
					break;
			}
			chars5[index] = (char) (c ^ key);
		}
		strings[5] = new String(chars5).intern();
		// MESSAGES is published only after all six slots are filled, so the constructor's read of
		// MESSAGES[3] always sees a complete array.
		MESSAGES = strings;
	}

	/**
	 * Sets every field to its starting value: no listener or host, binary mode off, retries at -1,
	 * the default buffer size and timeout, port at DEFAULT_PORT, and log at System.out.
	 */
	public FtpClient() {
		this.listeners = new Vector();
		this.listener = null;
		this.timeout = DEFAULT_TIMEOUT;
		this.passive = false;
		this.retries = -1;
		this.bufferSize = DEFAULT_BUFFER_SIZE;
		this.currentPath = null;
		this.localDirectory = null;
		this.connectionCount = 0;
		this.remoteSystem = null;
		this.serverBanner = null;
		this.lastResponse = null;
		this.status = null;
		this.aborted = false;
		this.proxyHost = null;
		this.proxyUser = null;
		this.debugOutput = DEBUG;
		this.log = System.out;
		this.echoCommands = false;
		this.encoding = null;
		this.replyText = null;
		this.binaryMode = false;
		this.username = null;
		this.password = null;
		this.host = null;
		this.port = DEFAULT_PORT;
		this.directory = DEFAULT_DIRECTORY;
		this.connected = false;
		this.secure = false;
		this.timeZone = TimeZone.getTimeZone(MESSAGES[3]);
		// The static Options.enabled is shared by all instances. When Node.mode is nonzero, each
		// construction flips it, so building two clients restores its earlier value.
		if (Node.mode != 0) {
			Options.enabled = !Options.enabled;
		}
	}

	/**
	 * Rejects null, so once this method has been called the listener field is never null. Before
	 * the first call it still holds the constructor's null.
	 */
	public synchronized void setListener(FileTransferClient listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		this.listener = listener;
	}

	public synchronized void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public synchronized TimeZone getTimeZone() {
		return this.timeZone;
	}

	public synchronized void setSecure(boolean secure) {
		this.secure = secure;
	}

	public synchronized boolean isSecure() {
		return this.secure;
	}

	public synchronized boolean isConnected() {
		return this.connected;
	}

	public synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}

	public synchronized void setBinaryMode(boolean binaryMode) {
		this.binaryMode = binaryMode;
	}

	public synchronized boolean isBinaryMode() {
		return this.binaryMode;
	}

	public synchronized String getCurrentPath() {
		return this.currentPath;
	}

	public synchronized String getLastResponse() {
		return this.lastResponse;
	}

	public synchronized void setEchoCommands(boolean echoCommands) {
		this.echoCommands = echoCommands;
	}

	public synchronized void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public synchronized void setLastResponse(String lastResponse) {
		this.lastResponse = lastResponse;
	}

	public synchronized int getConnectionCount() {
		return this.connectionCount;
	}

	public synchronized void setConnectionCount(int count) {
		this.connectionCount = count;
	}

	public synchronized String getRemoteSystem() {
		return this.remoteSystem;
	}

	public synchronized void setRemoteSystem(String remoteSystem) {
		this.remoteSystem = remoteSystem;
	}

	public abstract void setVerbose(boolean verbose);

	public abstract boolean isLoggedIn();

	public abstract void setSecureData(boolean secureData);

	public abstract boolean isSecureData();

	public synchronized String getServerBanner() {
		return this.serverBanner;
	}

	public synchronized void setServerBanner(String serverBanner) {
		this.serverBanner = serverBanner;
	}

	public synchronized int getTimeout() {
		return this.timeout;
	}

	/**
	 * When Node.mode is 0, negative values are clamped: -5 is stored as 0, while 15000 is kept as
	 * is. With any other mode the argument is stored unchanged.
	 */
	public synchronized void setTimeout(int timeoutInMillis) {
		int timeout = timeoutInMillis;
		if (Node.mode == 0) {
			timeout = timeoutInMillis > 0 ? timeoutInMillis : 0;
		}
		this.timeout = timeout;
	}

	public synchronized void setRetries(int retries) {
		this.retries = retries;
	}

	public synchronized int getRetries() {
		return this.retries;
	}

	public synchronized void setPassive(boolean passive) {
		this.passive = passive;
	}

	public synchronized boolean isPassive(boolean flag) {
		return this.passive;
	}

	/**
	 * Wraps the unsynchronized getReplyText in this object's lock. setReply below does the same
	 * for setReplyText.
	 */
	public synchronized String getReply() {
		return getReplyText();
	}

	public synchronized void setReply(String reply) {
		setReplyText(reply);
	}

	public abstract void setResumeEnabled(boolean resumeEnabled);

	public abstract boolean isResumeEnabled();

	/**
	 * Not synchronized, so a caller can check or raise the flag while a synchronized transfer
	 * method holds the lock. The value is carried by the volatile field alone.
	 */
	public boolean isAborted() {
		return this.aborted;
	}

	public void abort() {
		this.aborted = true;
	}

	/**
	 * The flag stays raised until this is called, so a new operation should reset it first.
	 */
	public void resetAbort() {
		this.aborted = false;
	}

	public abstract void connect() throws FtpException;

	public abstract void setTransferType(int transferType);

	public abstract int getTransferType();

	public abstract void setUseCompression(boolean useCompression);

	public abstract boolean isUseCompression();

	public abstract int getReplyCode();

	public abstract int getLastStatus();

	public abstract void setDataPort(int dataPort);

	public abstract void setBlockSize(int blockSize);

	public abstract void setSecureConnection(boolean secureConnection) throws FtpException;

	public abstract void logout() throws FtpException;

	public abstract void login(String username, String password) throws FtpException;

	public abstract void close();

	public abstract boolean isOpen();

	public abstract String readFileContents(String path) throws FtpException;

	public abstract String readFileChecksum(String path) throws FtpException;

	public abstract boolean exists(String path);

	public abstract String uploadStream(InputStream input, String path, boolean append, long offset, long length, boolean unique) throws FtpException;

	public abstract void downloadStream(OutputStream output, String path, long offset) throws FtpException;

	public abstract InputStream openInputStream(String path, long offset) throws FtpException;

	public abstract OutputStream openOutputStream(String path, boolean append, long offset) throws FtpException;

	public abstract String storeFile(InputStream input, String path) throws FtpException;

	public abstract long getFileSize(String path) throws FtpException;

	public abstract Date getModifiedDate(String path) throws FtpException;

	public abstract void setModifiedDate(String path, Date date) throws FtpException;

	public abstract void setCreatedDate(String path, Date date) throws FtpException;

	public abstract void setAccessedDate(String path, Date date) throws FtpException;

	public abstract void deleteFile(String path) throws FtpException;

	public abstract void renameFile(String from, String to) throws FtpException;

	public abstract Vector listFiles(String path) throws FtpException;

	public abstract Vector listDirectories(String path) throws FtpException;

	public abstract String printWorkingDirectory() throws FtpException;
    public abstract void changeDirectory(String newDirectory) throws FtpException;

	public abstract void refresh() throws FtpException;

	public abstract void makeDirectory(String path) throws FtpException;

	public abstract void setPermissions(String path, boolean nested) throws FtpException;

	/**
	 * Holds the lock across the listFiles call, then appends each element's toString followed by
	 * MESSAGES[4]. Three entries give three separators, and an empty list gives an empty string.
	 * When Node.mode is nonzero, only the first entry is appended.
	 */
	public synchronized String formatListing(String path) throws FtpException {
		int mode = Node.mode;
		StringBuffer sb = new StringBuffer();
		Vector files = listFiles(path);
		for (int index = 0; index < files.size(); index++) {
			sb.append(files.elementAt(index).toString()).append(MESSAGES[4]);
			if (mode != 0) {
				break;
			}
		}
		return sb.toString();
	}

	public abstract FileInfo getFileInfo(String path) throws FtpException;

	public abstract Vector listDetails(String path) throws FtpException;

	public abstract Vector listWithPattern(String path, String pattern) throws FtpException;

	public abstract Vector listCurrentDirectory() throws FtpException;

	public abstract String getServerType() throws FtpException;

	public abstract String getServerVersion() throws FtpException;

	public abstract int getStatusCode();

	public abstract void setRestartOffset(int offset) throws FtpException;

	public abstract boolean supportsResume();

	public abstract void setKeepAlive(boolean keepAlive);

	public abstract void changeOwner(String owner) throws FtpException;

	public abstract String getOsName();

	public abstract void setRecursive(boolean recursive);

	public abstract boolean isRecursive();

	public abstract int getMaxLength();

	public synchronized int getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * Zero or a negative size throws IllegalArgumentException with MESSAGES[0] followed by the
	 * value (0 gives MESSAGES[0] + "0"), and the stored size is left unchanged.
	 */
	public synchronized void setBufferSize(int bufferSize) {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException(new StringBuilder().append(MESSAGES[0]).append(bufferSize).toString());
		}
		this.bufferSize = bufferSize;
	}

	public synchronized boolean isDebugOutput() {
		return this.debugOutput;
	}

	public synchronized void setDebugOutput(boolean debugOutput) {
		this.debugOutput = debugOutput;
	}

	public synchronized PrintStream getLog() {
		return this.log;
	}

	public synchronized void setLog(PrintStream log) {
		this.log = log;
	}

	/**
	 * Clones the Vector, adds the visitor to the clone, and then swaps the reference under the
	 * lock. A Vector already handed out by getListeners or being walked by notifyListeners keeps
	 * its contents. Adding the same visitor twice means it is notified twice.
	 */
	public void addListener(NodeVisitor visitor) {
		Vector v = (Vector) this.listeners.clone();
		v.addElement(visitor);
		synchronized (this) {
			this.listeners = v;
		}
	}

	/**
	 * removeElement drops only the first matching entry, so a visitor added twice stays registered
	 * once. A visitor that was never added leaves an equal copy.
	 */
	public void removeListener(NodeVisitor l) {
		Vector v = (Vector) this.listeners.clone();
		v.removeElement(l);
		synchronized (this) {
			this.listeners = v;
		}
	}

	/**
	 * Returns the live reference, not a copy. Later add or remove calls replace it instead of
	 * changing it.
	 */
	public synchronized Vector getListeners() {
		return this.listeners;
	}

	public synchronized void setListeners(Vector listeners) {
		this.listeners = listeners;
	}

	public synchronized void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	/**
	 * Calls node.accept for each visitor, and each Node subclass routes that call to its own visit
	 * method. An empty list does nothing. When Node.mode is nonzero, only the first visitor is
	 * reached.
	 */
	protected synchronized void notifyListeners(Node node) {
		int mode = Node.mode;
		for (NodeVisitor nv : (Vector<NodeVisitor>) this.listeners) {
			node.accept(nv);
			if (mode != 0) {
				return;
			}
		}
	}

	/**
	 * When Node.mode is 0, any count above zero becomes 1 and so returns true: 3 listeners give
	 * true, 0 give false.
	 */
	protected synchronized boolean hasListeners() {
		int size = this.listeners.size();
		if (Node.mode == 0) {
			size = size > 0 ? 1 : 0;
		}
		return (size & 1) != 0;
	}

	/**
	 * A null encoding gives a reader with the platform default charset, a non-empty encoding is
	 * used as the charset name, and an empty string also falls back to the default. Any exception,
	 * such as an unknown charset name, is rethrown as FtpException carrying the same message and
	 * cause.
	 */
	protected synchronized InputStreamReader createReader(InputStream in) throws FtpException {
		try {
			String str = this.encoding;
			if (Node.mode == 0) {
				if (str != null) {
					str = this.encoding;
				} else {
					return new InputStreamReader(in);
				}
			}
			return str.length() > 0 ? new InputStreamReader(in, this.encoding) : new InputStreamReader(in);
		} catch (Exception ex) {
			throw new FtpException(ex.getMessage(), ex);
		}
	}

	/**
	 * Follows the same encoding rules as createReader, but wraps only
	 * UnsupportedEncodingException.
	 */
	protected synchronized OutputStreamWriter createWriter(OutputStream out) throws FtpException {
		try {
			String str = this.encoding;
			if (Node.mode == 0) {
				if (str != null) {
					str = this.encoding;
				} else {
					return new OutputStreamWriter(out);
				}
			}
			return str.length() > 0 ? new OutputStreamWriter(out, this.encoding) : new OutputStreamWriter(out);
		} catch (UnsupportedEncodingException ex) {
			throw new FtpException(ex.getMessage(), ex);
		}
	}

	/**
	 * Prints nothing unless debugOutput is set. With Node.mode at 0, a null line or a line that is
	 * blank after trimming is dropped. A line that starts with MESSAGES[1] (checked on the
	 * untrimmed text) prints MESSAGES[2] instead. Any other line prints untrimmed.
	 */
	protected synchronized void logDebug(String str) {
		int mode = Node.mode;
		if (this.debugOutput) {
			String trimmed = str;
			if (mode == 0) {
				if (str != null) {
					trimmed = str.trim();
				} else {
					return;
				}
			}
			int length = trimmed.length();
			if (mode == 0) {
				if (length != 0) {
					length = str.startsWith(MESSAGES[1]) ? 1 : 0;
				} else {
					return;
				}
			}
			// matching lines are replaced by a fixed text
			if (length != 0) {
				this.log.println(MESSAGES[2]);
				if (mode == 0) {
					return;
				}
			}
			this.log.println(str);
		}
	}

	/**
	 * InputStream.skipNBytes skips nothing for zero or a negative amount, and throws EOFException
	 * if the stream ends first. That exception, like any other IOException, becomes an
	 * FtpException.
	 */
	protected void skipBytes(InputStream in, long amount) throws FtpException {
		try {
			in.skipNBytes(amount);
		} catch (IOException ex) {
			throw new FtpException(ex.getMessage(), ex);
		}
	}

	/**
	 * Records the working directory, enters path, and lists its children by the empty relative
	 * name. Plain files are deleted by name within path, and subdirectories other than MESSAGES[5]
	 * get setPermissions(name, true). If any call throws, the session is left inside path.
	 */
	protected synchronized void deleteDirectory(String path) throws FtpException {
		int mode = Node.mode;
		String currentDir = printWorkingDirectory();
		changeDirectory(path);
		Vector children = listFiles("");
		// When Node.mode is nonzero, the loop handles at most the first child and then returns
		// without changing back to the recorded directory.
		for (int index = 0; index < children.size(); index++) {
			FileInfo fileInfo = (FileInfo) children.elementAt(index);
			String fileInfoName = fileInfo.getName();
			boolean isDirectory = fileInfo.isDirectory();
			if (mode != 0) {
				if (!isDirectory) {
					setPermissions(path, false);
				}
				return;
			}
			// plain files are deleted directly
			if (!isDirectory) {
				deleteFile(fileInfoName);
				continue;
			}
			// A directory entry with an empty name is skipped.
			if (fileInfoName.equals("")) {
				continue;
			}
			if (!fileInfoName.equals(MESSAGES[5])) {
				setPermissions(fileInfoName, true);
			}
		}
		// Must come before the final setPermissions call, because path may be relative to the
		// recorded directory, not to path itself.
		changeDirectory(currentDir);
		// The last call is skipped when path is empty or equals MESSAGES[5].
		boolean isDotPath = path.equals("");
		if (mode == 0) {
			if (isDotPath) {
				return;
			}
			isDotPath = path.equals(MESSAGES[5]);
		}
		if (!isDotPath) {
			setPermissions(path, false);
		}
	}

	public abstract void quit() throws FtpException;

	public abstract void setSpeedLimit(int limit);

	public abstract void setChunkSize(int chunkSize);

	public String getReplyText() {
		return this.replyText;
	}

	public void setReplyText(String replyText) {
		this.replyText = replyText;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getLocalDirectory() {
		return this.localDirectory;
	}

	public void setLocalDirectory(String localDirectory) {
		this.localDirectory = localDirectory;
	}

	/**
	 * Sets both values together. Passing nulls clears them, as reset() does.
	 */
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public String getDirectory() {
		return this.directory;
	}

	/**
	 * Both values are replaced together, and host may be null.
	 */
	public void setHostAndPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * Sets the FTP server to connect to; host, port, username and password
	 * above are those of the proxy.
	 */
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getServerHost() {
		return this.serverHost;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getServerPort() {
		return this.serverPort;
	}

	/** Sets the login name on the FTP server. */
	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return this.user;
	}

	/** Sets the password on the FTP server. */
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserPassword() {
		return this.userPassword;
	}

	/** Sends a raw command and returns the server's reply. */
	public abstract String sendCommand(String command) throws FtpException;

	/** Sets an option of the server's command (OPTS). */
	public void setRemoteOption(String name, String value) throws FtpException {
		// Builds the command as "OPTS", the name, a space, then the value: name "UTF8" and value
		// "ON" give "OPTS UTF8 ON". A null part shows up as the text "null". The reply is
		// discarded.
		sendCommand("OPTS " + name + ' ' + value);
	}

	/** Sets the command that lists a directory. */
	public void setListCommand(String listCommand) {
		this.listCommand = listCommand;
	}

	public void setDataTimeout(int dataTimeout) {
		this.dataTimeout = dataTimeout;
	}

	public int getDataTimeout() {
		return this.dataTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public int getIdleTimeout() {
		return this.idleTimeout;
	}

	// settings the transfer engine above reads back
	public void setPreserveTimestamps(boolean preserveTimestamps) {
		// These accessors take no lock, unlike the synchronized ones earlier in this class.
		this.preserveTimestamps = preserveTimestamps;
	}

	public boolean isPreserveTimestamps() {
		return this.preserveTimestamps;
	}

	public void setRetryEnabled(boolean retryEnabled) {
		this.retryEnabled = retryEnabled;
	}

	public boolean isRetryEnabled() {
		return this.retryEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean isCacheEnabled() {
		return this.cacheEnabled;
	}

	public void setAutoMode(boolean autoMode) {
		this.autoMode = autoMode;
	}

	public void setEnforceAscii(boolean enforceAscii) {
		this.enforceAscii = enforceAscii;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	/** Logs in with the user and password set on this connection. */
	public void login() throws FtpException {
		// Reads the values stored by setUser and setUserPassword, not by setCredentials. Either
		// one may still be null if it was never set.
		login(this.user, this.userPassword);
	}

	/**
	 * Restores the constructor's values for username, password, host, port and directory only. The
	 * server host, user, timeouts and all flags are kept.
	 */
	public void reset() {
		setCredentials(null, null);
		setHostAndPort((String) null, DEFAULT_PORT);
		setDirectory(DEFAULT_DIRECTORY);
	}
}
