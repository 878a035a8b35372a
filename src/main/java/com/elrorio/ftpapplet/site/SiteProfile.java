/*
 * Holds one saved connection profile as a Swing tree node: host, port, protocol, login, paths,
 * proxy, tunnel, transfer and display settings, mostly reached through plain getter and setter
 * pairs. Four constructors all feed one all-fields constructor: a name-only one fills defaults,
 * the no-argument one passes strings[0] as the name, a copy constructor clones another profile,
 * and one maps a ConnectionDetails object. The static initializer builds the shared strings table,
 * three default constants and the public comparator before any constructor runs, and those
 * constructors depend on them. Allowed file types are kept as a set that can be rebuilt from text
 * or joined back into text, while matches and isValid compare or check whole profiles.
 */
package com.elrorio.ftpapplet.site;

import com.elrorio.filetransfer.PatternCompressionDecisionService;
import com.elrorio.ftpapplet.CertificateInfo;
import com.elrorio.ftpapplet.ConnectionDetails;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Extends DefaultMutableTreeNode so a profile can be placed straight into a JTree model; toString
 * and isRoot are overridden below, so the tree shows the profile name and root status comes from a
 * stored flag.
 */
public class SiteProfile
        extends DefaultMutableTreeNode {
    /**
     * Six-entry table filled in the static initializer: [0] is the default profile name, [1] the
     * separator used by getAllowedTypesText, [2] the default proxy password, and [3] to [5] are
     * protocol values that isValid accepts.
     */
    private static final String[] strings;
    private String name;
    private String host;
    private int port;
    private String protocol;
    private boolean anonymous;
    private boolean passiveMode;
    private String username;
    private String remoteRoot;
    private String localRoot;
    private boolean resume;
    private String charset;
    private boolean retry;
    private boolean strict;
    private boolean debug;
    /**
     * Stored by reference, so a set passed to the main constructor or to setAllowedTypes stays
     * shared with the caller; only the copy constructor makes a fresh HashSet.
     */
    private Set<String> allowedTypes;
    /**
     * Kept as a reference; the copy constructor passes the same CertificateInfo object on, so both
     * profiles share it.
     */
    private CertificateInfo transferMode;
    private boolean connected;
    private String initialDir;
    private int timeout;
    private String encoding;
    private String proxyType;
    private String keyFile;
    private String certFile;
    private boolean readOnly;
    private boolean root;
    private String mirror;
    private String mirrorPath;
    private boolean tunnel;
    private String tunnelHost;
    private String proxyPassword;
    private boolean debugMode;
    private boolean utf8;
    private boolean ignoreCase;
    private String password;
    private boolean verbose;
    private boolean ascii;
    private boolean compressed;
    /**
     * The name-only and ConnectionDetails constructors both set this and readTimeout to 45000000L.
     */
    private long connectTimeout;
    private long readTimeout;
    private boolean useProxy;
    private String sshKey;
    private String passphrase;
    private boolean trustAll;
    private String proxyHost;
    private String proxyUser;
    private boolean secureOnly;
    private String label;
    private boolean sslEnabled;
    private boolean cacheEnabled;
    private boolean autoConnect;
    private boolean keepAlive;
    private String remotePath;
    private boolean hidden;
    private boolean enabled;
    private String comment;
    private String notes;
    /**
     * Not a constructor parameter and starts false; isValid requires it to be true, and only
     * setDirty or the copy constructor can change it.
     */
    private boolean dirty = false;
    /**
     * This field and the seven after it are also outside the main constructor's parameter list, so
     * they keep these initial values unless a setter or the copy constructor fills them; isValid
     * requires the first four to be non-blank.
     */
    private String hostAlias = null;
    private String backupHost = null;
    private String loginMessage = null;
    private String homeDir = null;
    private boolean ignoreErrors = false;
    private boolean alwaysPrompt = false;
    private String description = null;
    private String iconPath = null;
    /**
     * The name-only constructor writes the literal 21 instead of naming this constant, so changing
     * the constant alone does not change that default.
     */
    private static final int defaultPort = 21;
    /**
     * Used as the default protocol by the name-only and ConnectionDetails constructors, and also
     * accepted as a valid protocol by isValid.
     */
    private static final String defaultRemoteDir;
    /**
     * Passed as the default encoding by the name-only constructor.
     */
    private static final String defaultLocalDir;
    /**
     * Passed as the default password by the name-only constructor.
     */
    private static final String defaultEncoding;
    /**
     * Assigned once at the end of the static initializer; it is public and not final, so other
     * code can replace it.
     */
    public static Comparator<SiteProfile> comparator;
    public static int guardCount;
    /**
     * As with defaultPort, the name-only constructor writes the literal 1080 for timeout instead
     * of naming this constant.
     */
    private static final int defaultTimeout = 1080;

    /**
     * Copies every argument into the field of the same name without checks, so nulls are stored as
     * given; the parameter order (charset, retry, strict, resume, debug) differs from the field
     * order, so callers must follow the signature.
     */
    public SiteProfile(String name, String host, int port, String protocol, boolean anonymous, boolean passiveMode, String username, String remoteRoot, String localRoot, String charset, boolean retry, boolean strict, boolean resume, boolean debug, Set<String> allowedTypes, CertificateInfo transferMode, boolean connected, String initialDir, int timeout, String encoding, String proxyType, String keyFile, String certFile, boolean readOnly, boolean root, String mirror, String mirrorPath, boolean tunnel, String tunnelHost, boolean debugMode, boolean utf8, boolean ignoreCase, String password, boolean verbose, boolean ascii, boolean compressed, String proxyPassword, long connectTimeout, long readTimeout, boolean useProxy, boolean autoConnect, boolean keepAlive, String proxyHost, String proxyUser, boolean secureOnly, String label, boolean sslEnabled, boolean cacheEnabled, String remotePath, boolean hidden, String sshKey, String passphrase, boolean trustAll, boolean enabled, String comment, String notes) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.anonymous = anonymous;
        this.passiveMode = passiveMode;
        this.username = username;
        this.remoteRoot = remoteRoot;
        this.localRoot = localRoot;
        this.resume = resume;
        this.charset = charset;
        this.retry = retry;
        this.strict = strict;
        this.debug = debug;
        this.allowedTypes = allowedTypes;
        this.transferMode = transferMode;
        this.connected = connected;
        this.initialDir = initialDir;
        this.timeout = timeout;
        this.encoding = encoding;
        this.proxyType = proxyType;
        this.keyFile = keyFile;
        this.certFile = certFile;
        this.readOnly = readOnly;
        this.root = root;
        this.mirror = mirror;
        this.mirrorPath = mirrorPath;
        this.tunnel = tunnel;
        this.tunnelHost = tunnelHost;
        this.debugMode = debugMode;
        this.utf8 = utf8;
        this.ignoreCase = ignoreCase;
        this.password = password;
        this.verbose = verbose;
        this.ascii = ascii;
        this.compressed = compressed;
        this.proxyPassword = proxyPassword;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.useProxy = useProxy;
        this.autoConnect = autoConnect;
        this.keepAlive = keepAlive;
        this.proxyHost = proxyHost;
        this.proxyUser = proxyUser;
        this.secureOnly = secureOnly;
        this.label = label;
        this.sslEnabled = sslEnabled;
        this.cacheEnabled = cacheEnabled;
        this.remotePath = remotePath;
        this.hidden = hidden;
        this.sshKey = sshKey;
        this.passphrase = passphrase;
        this.trustAll = trustAll;
        this.enabled = enabled;
        this.comment = comment;
        this.notes = notes;
    }

    public SiteProfile(String name) {
        // Default profile: port 21, protocol defaultRemoteDir, anonymous, retry, tunnel, binary
        // mode, useProxy and trustAll true, timeout 1080, both long timeouts 45000000L, an empty
        // type set, and the compression-decision pattern text and default mode stored in sshKey
        // and passphrase.
        this(name, null, 21, defaultRemoteDir, true, false, null, null, null, null, true, false, false, false, new HashSet(), null, false, null, 1080, defaultLocalDir, null, null, null, false, false, null, null, true, null, true, false, false, defaultEncoding, false, false, false, strings[2], 45000000L, 45000000L, true, false, false, null, null, false, null, false, false, null, false, com.elrorio.ftpapplet.PatternFormatter.format(PatternCompressionDecisionService.DEFAULT_PATTERNS), PatternCompressionDecisionService.DEFAULT_MODE.toString(), true, false, null, null);
    }

    public SiteProfile() {
        // Uses the table entry strings[0] as the name, so every other value comes from the
        // name-only defaults.
        this(strings[0]);
    }

    public SiteProfile(SiteProfile profile) {
        // Rebuilds the allowed-type set, so adding types to the copy leaves the source unchanged;
        // a source with a null type set throws NullPointerException here. As a new tree node, the
        // copy starts with no parent or children.
        this(profile.name, profile.host, profile.port, profile.protocol, profile.anonymous, profile.passiveMode, profile.username, profile.remoteRoot, profile.localRoot, profile.charset, profile.retry, profile.strict, profile.resume, profile.debug, new HashSet<String>(profile.allowedTypes), profile.transferMode, profile.connected, profile.initialDir, profile.timeout, profile.encoding, profile.proxyType, profile.keyFile, profile.certFile, profile.readOnly, profile.root, profile.mirror, profile.mirrorPath, profile.tunnel, profile.tunnelHost, profile.debugMode, profile.utf8, profile.ignoreCase, profile.password, profile.verbose, profile.ascii, profile.compressed, profile.proxyPassword, profile.connectTimeout, profile.readTimeout, profile.useProxy, profile.autoConnect, profile.keepAlive, profile.proxyHost, profile.proxyUser, profile.secureOnly, profile.label, profile.sslEnabled, profile.cacheEnabled, profile.remotePath, profile.hidden, profile.sshKey, profile.passphrase, profile.trustAll, profile.enabled, profile.comment, profile.notes);
        // These nine values are not parameters of the main constructor, so they have to be copied
        // one by one after it returns.
        this.dirty = profile.dirty;
        this.hostAlias = profile.hostAlias;
        this.backupHost = profile.backupHost;
        this.loginMessage = profile.loginMessage;
        this.homeDir = profile.homeDir;
        this.ignoreErrors = profile.ignoreErrors;
        this.alwaysPrompt = profile.alwaysPrompt;
        this.description = profile.description;
        this.iconPath = profile.iconPath;
    }

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public boolean isAutoConnect() {
		return autoConnect;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

    public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyHost() {
        return proxyHost;
    }

    public boolean isSecureOnly() {
        return secureOnly;
    }

    public void setSecureOnly(boolean secureOnly) {
        this.secureOnly = secureOnly;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Binary mode is read from and written to the debugMode field, which is separate from the
     * debug flag behind isDebug and setDebug.
     */
    public boolean isBinaryMode() {
        return debugMode;
    }

    public void setBinaryMode(boolean binaryMode) {
        this.debugMode = binaryMode;
    }

    public boolean isUtf8() {
        return utf8;
    }

    public void setUtf8(boolean utf8) {
        this.utf8 = utf8;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isPassiveMode() {
        return this.passiveMode;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRemoteRoot() {
        return this.remoteRoot;
    }

    public void setRemoteRoot(String remoteRoot) {
        this.remoteRoot = remoteRoot;
    }

    public String getLocalRoot() {
        return this.localRoot;
    }

    public void setLocalRoot(String localRoot) {
        this.localRoot = localRoot;
    }

    public String getCharset() {
        return this.charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isRetry() {
        return this.retry;
    }

    public boolean isResume() {
        return resume;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public boolean isAscii() {
        return ascii;
    }

    public void setAscii(boolean ascii) {
        this.ascii = ascii;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isStrict() {
        return this.strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns the live set, so changes made by the caller show up in this profile and in
     * getAllowedTypesText.
     */
    public Set<String> getAllowedTypes() {
        return this.allowedTypes;
    }

    /**
     * Keeps the caller's set rather than copying it; passing null makes later getAllowedTypesText
     * or addAllowedType calls throw NullPointerException.
     */
    public void setAllowedTypes(Set<String> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    /**
     * Replaces the whole set instead of merging, and trims each piece before adding it, so pieces
     * that differ only in surrounding spaces collapse into one entry; a null argument throws
     * NullPointerException at the split.
     */
    public void parseAllowedTypes(String allowedTypes) {
        String[] types = allowedTypes.split("");
        // Built fresh, so a set given earlier to setAllowedTypes or the constructor is left
        // untouched by the rebuild.
        this.allowedTypes = new HashSet();
        int count = types.length;
        int index = 0;
        while (index < count) {
            String type = types[index];
            this.allowedTypes.add(type.trim());
            ++index;
        }
    }

    /**
     * Joins the types with strings[1] between them; with types a and b the result is a, separator,
     * b. Order follows HashSet iteration, so it is not sorted, and an empty set gives an empty
     * string.
     */
    public String getAllowedTypesText() {
        StringBuilder result = new StringBuilder();
        int count = 0;
        Iterator<String> iterator = this.allowedTypes.iterator();
        while (iterator.hasNext()) {
            String type = iterator.next();
            // The post-increment makes the test false only for the first element, so the separator
            // goes before every entry except the first.
            if (count++ > 0) {
                result.append(strings[1]);
            }
            result.append(type);
        }
        return result.toString();
    }

    /**
     * Adds to whichever set the field currently holds, which may be a set shared with the caller
     * of setAllowedTypes.
     */
    public void addAllowedType(String type) {
        this.allowedTypes.add(type);
    }

    public CertificateInfo getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(CertificateInfo transferMode) {
        this.transferMode = transferMode;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getInitialDir() {
        return initialDir;
    }

    public void setInitialDir(String initialDir) {
        this.initialDir = initialDir;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getCertFile() {
        return certFile;
    }

    public void setCertFile(String certFile) {
        this.certFile = certFile;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public String getMirror() {
        return mirror;
    }

    public void setMirror(String mirror) {
        this.mirror = mirror;
    }

    public String getMirrorPath() {
        return mirrorPath;
    }

    public void setMirrorPath(String mirrorPath) {
        this.mirrorPath = mirrorPath;
    }

    public boolean isTunnel() {
        return tunnel;
    }

    public void setTunnel(boolean tunnel) {
        this.tunnel = tunnel;
    }

    public String getTunnelHost() {
        return tunnelHost;
    }

    public void setTunnelHost(String tunnelHost) {
        this.tunnelHost = tunnelHost;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public long getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public long getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(long readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

    public void setSshKey(String sshKey) {
        this.sshKey = sshKey;
    }

    public String getSshKey() {
        return sshKey;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setTrustAll(boolean trustAll) {
        this.trustAll = trustAll;
    }

    public boolean isTrustAll() {
        return trustAll;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setHostAlias(String hostAlias) {
        this.hostAlias = hostAlias;
    }

    public String getHostAlias() {
        return hostAlias;
    }

    public void setBackupHost(String backupHost) {
        this.backupHost = backupHost;
    }

    public String getBackupHost() {
        return backupHost;
    }

    public void setLoginMessage(String loginMessage) {
        this.loginMessage = loginMessage;
    }

    public String getLoginMessage() {
        return loginMessage;
    }

    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    public String getHomeDir() {
        return homeDir;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void setAlwaysPrompt(boolean alwaysPrompt) {
        this.alwaysPrompt = alwaysPrompt;
    }

    public boolean isAlwaysPrompt() {
        return this.alwaysPrompt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public SiteProfile(ConnectionDetails connectionDetails) {
        // Name is strings[0] when the host is non-null, otherwise an empty string; readOnly is set
        // to whether a host exists, protocol falls back to defaultRemoteDir when hasProtocol is
        // false, and debug, root, type set, transferMode, tunnelHost, proxy password, timeouts and
        // useProxy take fixed values instead of values from the details.
        this(connectionDetails.getHost() != null ? strings[0] : "", connectionDetails.getHost(), connectionDetails.getPort(), connectionDetails.hasProtocol() ? connectionDetails.getProtocol() : defaultRemoteDir, connectionDetails.isAnonymous(), connectionDetails.isPassiveMode(), connectionDetails.getUsername(), connectionDetails.getRemoteRoot(), connectionDetails.getLocalRoot(), connectionDetails.getCharset(), connectionDetails.isRetry(), connectionDetails.isStrict(), connectionDetails.isResume(), false, new HashSet(), null, connectionDetails.isConnected(), connectionDetails.getInitialDir(), connectionDetails.getTimeout(), connectionDetails.getEncoding(), connectionDetails.getProxyType(), connectionDetails.getKeyFile(), connectionDetails.getCertFile(), connectionDetails.getHost() != null, false, connectionDetails.getMirror(), connectionDetails.getMirrorPath(), connectionDetails.isTunnel(), "", connectionDetails.isBinaryMode(), connectionDetails.isUtf8(), connectionDetails.isIgnoreCase(), connectionDetails.getPassword(), connectionDetails.isVerbose(), connectionDetails.isAscii(), connectionDetails.isCompressed(), strings[2], 45000000L, 45000000L, true, connectionDetails.isAutoConnect(), connectionDetails.isKeepAlive(), connectionDetails.getProxyHost(), connectionDetails.getProxyUser(), connectionDetails.isSecureOnly(), connectionDetails.getLabel(), connectionDetails.isSslEnabled(), connectionDetails.isCacheEnabled(), connectionDetails.getRemotePath(), connectionDetails.isHidden(), connectionDetails.getSshKey(), connectionDetails.getPassphrase(), connectionDetails.isTrustAll(), connectionDetails.isEnabled(), connectionDetails.getComment(), connectionDetails.getNotes());
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Two profiles match when name, host, port and protocol agree; if any of this profile's three
     * string fields is null the result is false, even when the other profile's field is null too.
     * A null argument throws NullPointerException.
     */
    public boolean matches(SiteProfile other) {
        return this.name != null && this.name.equals(other.name) && this.host != null && this.host.equals(other.host) && this.port == other.port && this.protocol != null && this.protocol.equals(other.protocol);
    }

    // True only for the listed protocols with the flag set and all four extra values filled in
    public boolean isValid() {
        // A null protocol throws NullPointerException here before the dirty flag is checked; the
        // protocol must equal one of strings[3], strings[4], strings[5] or defaultRemoteDir
        // exactly, case included.
        if ((this.protocol.equals(strings[4]) || this.protocol.equals(defaultRemoteDir) || this.protocol.equals(strings[5]) || this.protocol.equals(strings[3])) && this.dirty) {
            // Values made only of spaces count as missing because each is trimmed before the
            // emptiness test; for example a hostAlias of three spaces makes the profile invalid.
            if (this.hostAlias != null && !this.hostAlias.trim().isEmpty() && this.backupHost != null && !this.backupHost.trim().isEmpty() && this.loginMessage != null && !this.loginMessage.trim().isEmpty() && this.homeDir != null && !this.homeDir.trim().isEmpty()) {
                return true;
            }
            return false;
        }
        return false;
    }

    static {
        // Gets six entries, one for each index that the constructors, getAllowedTypesText and
        // isValid read from strings.
        String[] decoded = new String[6];
        char[] encodingChars = "".toCharArray();
        int encodingLength = encodingChars.length;
        int encodingIndex = 0;
        while (encodingLength > encodingIndex) {
            // Each character is XORed with the five-character key, which repeats by index modulo
            // 5; index 7, for example, uses key position 2. Every loop below uses the same key and
            // steps.
            encodingChars[encodingIndex] = (char) (encodingChars[encodingIndex] ^ ";\t@3|".charAt(encodingIndex % 5));
            ++encodingIndex;
        }
        // Interning gives equal strings one shared instance; the class itself compares these
        // values with equals.
        defaultEncoding = new String(encodingChars).intern();
        char[] localDirChars = "".toCharArray();
        int localDirLength = localDirChars.length;
        int localDirIndex = 0;
        while (localDirLength > localDirIndex) {
            localDirChars[localDirIndex] = (char) (localDirChars[localDirIndex] ^ ";\t@3|".charAt(localDirIndex % 5));
            ++localDirIndex;
        }
        defaultLocalDir = new String(localDirChars).intern();
        char[] remoteDirChars = "".toCharArray();
        int remoteDirLength = remoteDirChars.length;
        int remoteDirIndex = 0;
        while (remoteDirLength > remoteDirIndex) {
            remoteDirChars[remoteDirIndex] = (char) (remoteDirChars[remoteDirIndex] ^ ";\t@3|".charAt(remoteDirIndex % 5));
            ++remoteDirIndex;
        }
        defaultRemoteDir = new String(remoteDirChars).intern();
        char[] chars0 = "".toCharArray();
        int length0 = chars0.length;
        int index0 = 0;
        while (length0 > index0) {
            chars0[index0] = (char) (chars0[index0] ^ ";\t@3|".charAt(index0 % 5));
            ++index0;
        }
        decoded[0] = new String(chars0).intern();
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        int index1 = 0;
        while (length1 > index1) {
            chars1[index1] = (char) (chars1[index1] ^ ";\t@3|".charAt(index1 % 5));
            ++index1;
        }
        decoded[1] = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        int index2 = 0;
        while (length2 > index2) {
            chars2[index2] = (char) (chars2[index2] ^ ";\t@3|".charAt(index2 % 5));
            ++index2;
        }
        decoded[2] = new String(chars2).intern();
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        int index3 = 0;
        while (length3 > index3) {
            chars3[index3] = (char) (chars3[index3] ^ ";\t@3|".charAt(index3 % 5));
            ++index3;
        }
        decoded[3] = new String(chars3).intern();
        char[] chars4 = "".toCharArray();
        int length4 = chars4.length;
        int index4 = 0;
        while (length4 > index4) {
            chars4[index4] = (char) (chars4[index4] ^ ";\t@3|".charAt(index4 % 5));
            ++index4;
        }
        decoded[4] = new String(chars4).intern();
        char[] chars5 = "".toCharArray();
        int length5 = chars5.length;
        int index5 = 0;
        while (length5 > index5) {
            chars5[index5] = (char) (chars5[index5] ^ ";\t@3|".charAt(index5 % 5));
            ++index5;
        }
        decoded[5] = new String(chars5).intern();
        // The table is published only after all six entries are built, and constructors read
        // strings[0] and strings[2], so they depend on this block having finished first.
        strings = decoded;
        // Created last, once the strings table and default constants exist.
        comparator = new SiteProfileComparator();
    }
}
