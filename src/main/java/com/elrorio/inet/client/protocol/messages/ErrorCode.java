package com.elrorio.inet.client.protocol.messages;

/**
 * Why the server refused or failed a request.
 */
public enum ErrorCode {
    /** The file or folder does not exist. */
    NO_SUCH_FILE,
    /** The login was refused. */
    CONNECTION_REJECTED,
    /** Any other failure. */
    FAILED
}
