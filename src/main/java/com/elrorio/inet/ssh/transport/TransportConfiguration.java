/*
 * Holds the settings for one SSH transport: logging level and stream, whether MAC and server key
 * signature checks run, the identification strings, a key map, the algorithm factory and the host
 * key verifier. createLogger and createProtocolVersion build new objects from the values current
 * at the time of the call, so setters called later only affect objects built afterwards. The
 * logger, factory and verifier setters reject null through Assertions.notNull, while the string
 * setters accept any value.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.util.Assertions;
import com.elrorio.util.Level2;
import com.elrorio.inet.ssh.util.HostKeyVerifier;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TransportConfiguration {

    private Level2 loggerLevel = Level2.DEFAULT;
    private PrintStream loggerStream = System.out;
    private boolean macCheckEnabled = true;
    private boolean serverKeySignatureCheck = true;
    private String banner = "";
    /**
     * encodedStrings is declared further down but is static, so it is filled during class
     * initialisation, before any instance field initialiser reads it.
     */
    private String protocolVersion = encodedStrings[1];
    private String softVersion = encodedStrings[0];
    private String comments = "";
    /**
     * The map is wrapped with Collections.synchronizedMap, so single calls on it are serialised
     * across threads.
     */
    private final Map keys = Collections.synchronizedMap(new HashMap());
    private AlgorithmFactory algorithmFactory = null;
    private HostKeyVerifier hostKeyVerifier = new NullHostKeyVerifier();

    public TransportConfiguration() {
        // The null from the field initialiser is always replaced here, so a new configuration
        // starts with the default factory.
        algorithmFactory = AlgorithmFactory.defaultFactory();
    }

    public Level2 getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(Level2 loggerLevel) {
        Assertions.notNull(loggerLevel);
        this.loggerLevel = loggerLevel;
    }

    public PrintStream getLoggerStream() {
        return loggerStream;
    }

    public void setLoggerStream(PrintStream loggerStream) {
        Assertions.notNull(loggerStream);
        this.loggerStream = loggerStream;
    }

    /**
     * Each call returns a new logger bound to the current level and stream.
     */
    public SshLogger createLogger() {
        return new SshLogger(loggerLevel, loggerStream);
    }

    public boolean checkMac() {
        return macCheckEnabled;
    }

    /**
     * This overload shares its name with the boolean getter above and acts as the setter.
     */
    public void checkMac(boolean checkIntegrity) {
        this.macCheckEnabled = checkIntegrity;
    }

    public boolean checkServerKeySignature() {
        return serverKeySignatureCheck;
    }

    public void checkServerKeySignature(boolean checkServerKeySignature) {
        this.serverKeySignatureCheck = checkServerKeySignature;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * The four identification values are passed as they are at call time; a null or empty value
     * set earlier goes through unchanged.
     */
    public ProtocolVersion createProtocolVersion() {
        return new ProtocolVersion(banner, protocolVersion, softVersion, comments);
    }

    public Map getKeys() {
        // The HashMap copy constructor copies the entries, so changes to the returned map do not
        // reach the stored one.
        return new HashMap(keys);
    }

    public AlgorithmFactory getAlgorithmFactory() {
        return algorithmFactory;
    }

    public void setAlgorithmFactory(AlgorithmFactory algorithmFactory) {
        Assertions.notNull(algorithmFactory);
        this.algorithmFactory = algorithmFactory;
    }

    public HostKeyVerifier getHostKeyVerifier() {
        return hostKeyVerifier;
    }

    public void setHostKeyVerifier(HostKeyVerifier hostKeyVerifier) {
        Assertions.notNull(hostKeyVerifier);
        this.hostKeyVerifier = hostKeyVerifier;
    }

    private static final String[] encodedStrings = new String[]{
        decode(""), decode("")
    };

    // Restores an obfuscated string literal by XOR with a repeating 5-char key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the index modulo 5; for example, index 7 gives 7 % 5 = 2, which
            // selects 104.
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical pooled instance for equal strings.
        return new String(chars).intern();
    }
}
