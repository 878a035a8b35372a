package com.elrorio.inet.client.protocol.message;

/**
 * The state of a transfer task on the server.
 */
public enum TaskStatus {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
