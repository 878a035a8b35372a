package com.elrorio.inet.client.protocol.message;

/**
 * The server's task for a download; also the data-channel session id.
 */
public class DownloadResponse extends Message {

    public final int taskId;

    public DownloadResponse(int taskId) {
        this.taskId = taskId;
    }
}
