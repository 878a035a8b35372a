/*
 * Start parameters of the hub: only the name pattern (the FilterSettings part) and the site file
 * can be set. Every other getter returns a fixed value: blanks, port 21, timeout 0, type "ftp",
 * protocol editable and not secure.
 */
package com.elrorio.ftpapplet;

import java.io.File;

/** The hub's start parameters. */
public class AppSettings implements FilterSettings {

    /**
     * Null until setPattern is called; FilterSettings treats null as showing every name.
     */
    private String pattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    // the site given by the start parameters (none: blank values)
    private File siteFile;

    /** The site file in use; null: the default place. */
    public File getSiteFile() {
        return siteFile;
    }

    public void setSiteFile(File siteFile) {
        this.siteFile = siteFile;
    }

    /**
     * Fixed defaults, not backed by fields, so setting the pattern or site file never changes
     * them.
     */
    public String getHost() { return ""; }
    public int getPort() { return 21; }
    public String getProtocol() { return ""; }
    public String getUsername() { return ""; }
    public String getPassword() { return ""; }
    public String getPassphrase() { return ""; }
    public String getInitialDir() { return ""; }
    public int getTimeout() { return 0; }
    public String getLocalRoot() { return ""; }
    public String getCharset() { return ""; }
    public String getMirror() { return ""; }
    public String getMirrorPath() { return ""; }
    public String getDirectory() { return ""; }
    public String getRemoteDir() { return ""; }
    public String getRemoteDirSuffix() { return ""; }
    public String getConnectionType() { return "ftp"; }
    public boolean isProtocolEditable() { return true; }
    public boolean isSecure() { return false; }
}
