package com.elrorio.inet.client.protocol.message;

/**
 * The server's task for a transfer; also the data-channel session id.
 */
public class UploadResponse extends Message {

    public final int taskId;

    public UploadResponse(int taskId) {
        this.taskId = taskId;
    }
}
