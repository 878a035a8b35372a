package com.elrorio.inet.client.protocol.message;

/**
 * The state of a transfer task.
 */
public class StatusResponse extends Message {

    public final TaskStatus status;

    public StatusResponse(TaskStatus status) {
        this.status = status;
    }
}
