/*
 * Lists every connection setting a site profile can be built from: text values, port and timeout
 * as ints, and on/off flags. There are only getters, so a profile reads values out and never
 * writes back through this interface.
 */
package com.elrorio.ftpapplet;

/** The connection parameters that a site profile can be made from (SiteProfile(ConnectionDetails)). */
public interface ConnectionDetails {

    String getCertFile();
    String getCharset();
    String getComment();
    String getEncoding();
    String getHost();
    String getInitialDir();
    String getKeyFile();
    String getLabel();
    String getLocalRoot();
    String getMirror();
    String getMirrorPath();
    String getNotes();
    String getPassphrase();
    String getPassword();
    /**
     * Port and timeout are plain ints; every other setting is either a String or a boolean flag.
     */
    int getPort();
    String getProtocol();
    String getProxyHost();
    String getProxyType();
    String getProxyUser();
    String getRemotePath();
    String getRemoteRoot();
    String getSshKey();
    int getTimeout();
    String getUsername();
    boolean hasProtocol();
    boolean isAnonymous();
    boolean isAscii();
    boolean isAutoConnect();
    boolean isBinaryMode();
    boolean isCacheEnabled();
    boolean isCompressed();
    boolean isConnected();
    boolean isEnabled();
    boolean isHidden();
    boolean isIgnoreCase();
    boolean isKeepAlive();
    boolean isPassiveMode();
    boolean isResume();
    boolean isRetry();
    boolean isSecureOnly();
    boolean isSslEnabled();
    boolean isStrict();
    boolean isTrustAll();
    boolean isTunnel();
    boolean isUtf8();
    boolean isVerbose();
}
