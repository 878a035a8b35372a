/*
 * An IOException that keeps the server's error code next to its message, so callers can branch on
 * the code.
 */
package com.elrorio.inet.client;

import com.elrorio.inet.client.protocol.messages.ErrorCode;

import java.io.IOException;

/**
 * The server refused or failed a request.
 */
public class OperationException extends IOException {

    public final ErrorCode errorCode;

    public OperationException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
