/*
 * Gathers what is needed to open an SSH connection: socket and proxy settings held in a Config,
 * the login User, an optional private key file with its passphrase, and a HostKeyVerifier. Most
 * accessors pass straight through to the Config or the User, so changes go into those shared
 * objects. A key file supplied at construction or through setPrivateKey(File, String) is parsed at
 * once into the User's KeyPair, and parse failures surface as IllegalArgumentException. The
 * hostname constructors fill in port 22, a 30000 timeout and a NullHostKeyVerifier before reaching
 * the main constructor.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.ssh.transport.NullHostKeyVerifier;
import com.elrorio.util.Assertions;

import java.io.File;
import java.io.Serializable;
import java.security.KeyPair;

/**
 * Configuration of parameters necessary to establish an SSH connection. This
 * includes both connection parameters and user credentials.
 */
public class SshParameters implements Serializable {

    /**
     * Used by the constructors that take no port argument.
     */
    private static final int defaultPort = 22;
    private static final int defaultTimeout = 30000;

    private Config connectionParameters;
    private User user;
    private File privateKey;
    private String privateKeyPassword;
    private HostKeyVerifier hostKeyVerifier;
    private static final String[] STRINGS;

    static {
        STRINGS = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    public SshParameters(Config connectionParameters, User user, File privateKey, String privateKeyPassword, HostKeyVerifier hostKeyVerifier) {
        Assertions.assertNotNull(connectionParameters);
        this.connectionParameters = connectionParameters;
        Assertions.assertNotNull(user);
        this.user = user;
        this.privateKey = privateKey;
        this.privateKeyPassword = privateKeyPassword;
        Assertions.assertNotNull(hostKeyVerifier);
        this.hostKeyVerifier = hostKeyVerifier;
        // Must run after user is assigned, because loadKeyPair stores the parsed pair on that
        // user. With a null privateKey it does nothing.
        loadKeyPair();
    }

    public SshParameters(String sshHostname, int sshPort, String username, String password, File privateKey, String privateKeyPassphrase) {
        // Every hostname-based constructor ends up here, so each one gets a NullHostKeyVerifier. A
        // different verifier has to be set afterwards with setHostKeyVerifier.
        this(new Config(sshHostname, sshPort, defaultTimeout), new User(username, password), privateKey, privateKeyPassphrase, new NullHostKeyVerifier());
    }

    public SshParameters(String sshHostname, int sshPort, String username, String privateKeyPassphrase, File privateKey) {
        // The argument order changes here: the passphrase moves to the last position and the login
        // password becomes empty.
        this(sshHostname, sshPort, username, "", privateKey, privateKeyPassphrase);
    }

    public SshParameters(String sshHostname, String username, String privateKeyPassphrase, File privateKey) {
        this(sshHostname, defaultPort, username, privateKeyPassphrase, privateKey);
    }

    public SshParameters(String sshHostname, int sshPort, String username, File privateKey) {
        this(sshHostname, sshPort, username, "", privateKey);
    }

    public SshParameters(String sshHostname, String username, File privateKey) {
        this(sshHostname, defaultPort, username, privateKey);
    }

    public SshParameters(String sshHostname, int sshPort, String username, String password) {
        // Password login with no key file. Because privateKey is null, loadKeyPair skips parsing.
        this(sshHostname, sshPort, username, password, null, "");
    }

    public SshParameters(String sshHostname, String username, String password) {
        this(sshHostname, defaultPort, username, password);
    }

    public SshParameters(SshParameters other) {
        // Config and User are rebuilt from the original's, while the key file, passphrase and
        // verifier object are shared. A non-null key file is parsed again by the main constructor.
        this(new Config(other.connectionParameters), new User(other.user), other.privateKey, other.privateKeyPassword, other.hostKeyVerifier);
    }

    public Config getConnectionParameters() {
        return connectionParameters;
    }

    public void setConnectionParameters(Config connectionParameters) {
        Assertions.assertNotNull(connectionParameters);
        this.connectionParameters = connectionParameters;
    }

    public int getSocketTrafficClass() {
        return connectionParameters.getTrafficClass();
    }

    public void setSocketTrafficClass(int socketTrafficClass) {
        connectionParameters.setTrafficClass(Integer.valueOf(socketTrafficClass));
    }

    public boolean getTcpNoDelay() {
        return connectionParameters.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        connectionParameters.setTcpNoDelay(Boolean.valueOf(tcpNoDelay));
    }

    public String getSshHostname() {
        return connectionParameters.getHostname();
    }

    public void setSshHostname(String sshHostname) {
        connectionParameters.setHostname(sshHostname);
    }

    public int getSshPort() {
        return connectionParameters.getPort();
    }

    public void setSshPort(int sshPort) {
        connectionParameters.setPort(sshPort);
    }

    public long getConnectionTimeout() {
        return connectionParameters.getConnectionTimeout();
    }

    public void setConnectionTimeout(long connectionTimeout) {
        // Timeouts are limited to 0 through 2147483647, the largest int, before they reach Config.
        // For example, 3000000000 fails this assertion.
        Assertions.assertInRange(connectionTimeout, 0L, 2147483647L, STRINGS[0]);
        connectionParameters.setConnectionTimeout(connectionTimeout);
    }

    public long getReadingTimeout() {
        return connectionParameters.getReadingTimeout();
    }

    public void setReadingTimeout(long readingTimeout) {
        Assertions.assertInRange(readingTimeout, 0L, 2147483647L, STRINGS[0]);
        connectionParameters.setReadingTimeout(readingTimeout);
    }

    public String getProxyHost() {
        return connectionParameters.getProxyHost();
    }

    public void setProxyHost(String proxyHost) {
        connectionParameters.setProxyHost(proxyHost);
    }

    public int getProxyPort() {
        return connectionParameters.getProxyPort();
    }

    public void setProxyPort(int proxyPort) {
        connectionParameters.setProxyPort(proxyPort);
    }

    public String getProxyUserId() {
        return connectionParameters.getProxyUserId();
    }

    public void setProxyUserId(String proxyUserId) {
        connectionParameters.setProxyUserId(proxyUserId);
    }

    public String getProxyPassword() {
        return connectionParameters.getProxyPassword();
    }

    public void setProxyPassword(String proxyPassword) {
        connectionParameters.setProxyPassword(proxyPassword);
    }

    public String getProxyType() {
        return connectionParameters.getProxyType();
    }

    public void setProxyType(String proxyType) {
        connectionParameters.setProxyType(proxyType);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        Assertions.assertNotNull(user);
        this.user = user;
    }

    public String getSshUsername() {
        return user.getName();
    }

    public void setSshUsername(String sshUsername) {
        user.setName(sshUsername);
    }

    public String getSshPassword() {
        return user.getPassword();
    }

    public void setSshPassword(String sshPassword) {
        user.setPassword(sshPassword);
    }

    public File getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(File privateKey) {
        // Shorthand for an empty passphrase; the file is parsed at once.
        setPrivateKey(privateKey, "");
    }

    public void setPrivateKey(File privateKey, String privateKeyPassphrase) {
        this.privateKey = privateKey;
        this.privateKeyPassword = privateKeyPassphrase;
        // A new file replaces the User's key pair right away. Passing null clears the stored file
        // and passphrase but skips parsing, so any pair already on the User stays in place.
        loadKeyPair();
    }

    public void setPrivateKey(String key) {
        try {
            // Unlike the File overloads, this parses key text directly on the User and leaves
            // privateKey and privateKeyPassword unchanged, so getPrivateKey and toString still
            // report the earlier file.
            user.setKeyPair(key, "");
        } catch (Exception e) {
            // Any parsing failure, checked or not, is rethrown wrapped as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public void setPrivateKey(String key, String passphrase) {
        try {
            user.setKeyPair(key, passphrase);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public KeyPair getKeyPair() {
        return user.getKeyPair();
    }

    public void setKeyPair(KeyPair keyPair) {
        // Sets the pair directly without touching the stored key file, so a later setPrivateKey
        // with a File overwrites it.
        user.setKeyPair(keyPair);
    }

    public HostKeyVerifier getHostKeyVerifier() {
        return hostKeyVerifier;
    }

    public void setHostKeyVerifier(HostKeyVerifier hostKeyVerifier) {
        Assertions.assertNotNull(hostKeyVerifier);
        this.hostKeyVerifier = hostKeyVerifier;
    }

    @Override
    public String toString() {
        // The passphrase itself is not printed: a non-null value shows as four asterisks and a
        // null one as null.
        return STRINGS[5] + connectionParameters
                + STRINGS[2] + user
                + STRINGS[3] + privateKey
                + STRINGS[4] + (privateKeyPassword == null ? null : "****") + '\''
                + STRINGS[1] + hostKeyVerifier
                + '}';
    }

    private void loadKeyPair() {
        try {
            // A null key file means there is nothing to parse, and the User's current key pair is
            // left as it is.
            if (privateKey == null){
                return;
            }
            user.setKeyPair(privateKey, privateKeyPassword);
        } catch (Exception e) {
            // Because of this wrapping, a bad key file or wrong passphrase makes the constructor
            // or setter throw an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            // Like the other files' helpers, this XORs with five rotating keys, using its own key
            // values.
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 42;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
