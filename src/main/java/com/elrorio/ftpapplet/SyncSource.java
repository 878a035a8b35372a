package com.elrorio.ftpapplet;

/** A remote entry that a folder download starts from, and whether it is a folder to go through. */
public class SyncSource {

    private final String remoteDir;
    private final boolean recursive;

    public SyncSource(String remoteDir, boolean recursive) {
        this.remoteDir = remoteDir;
        this.recursive = recursive;
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
