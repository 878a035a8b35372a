package com.elrorio.inet.client.protocol.message;

/**
 * Asks for the state of a transfer task.
 */
public class StatusRequest extends Request {

    public final int taskId;

    public StatusRequest(int taskId) {
        this.taskId = taskId;
    }
}
