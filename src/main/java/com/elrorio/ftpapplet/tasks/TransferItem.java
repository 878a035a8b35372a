package com.elrorio.ftpapplet.tasks;

/** A file that a task moves: its local and remote paths, and the way (0 up, 1 down). */
public class TransferItem {

    private final String localPath;
    private final String remotePath;
    private final int direction;

    public TransferItem(String localPath, String remotePath, int direction) {
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.direction = direction;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public boolean isDownload() {
        return direction == 1;
    }
}
