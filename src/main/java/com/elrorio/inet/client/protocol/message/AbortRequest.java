/*
 * Carries the id of a transfer task that the server should abort.
 */
package com.elrorio.inet.client.protocol.message;

/**
 * Aborts a transfer task.
 */
public class AbortRequest extends Request {

    public final int taskId;

    public AbortRequest(int taskId) {
        this.taskId = taskId;
    }
}
