/*
 * Holds the server's error code and explanatory text for a request it refused or failed; both are
 * set once, in the constructor.
 */
package com.elrorio.inet.client.protocol.message;

import com.elrorio.inet.client.protocol.messages.ErrorCode;

/**
 * The server refused or failed the request.
 */
public class ErrorResponse extends Message {

    public final ErrorCode code;
    public final String text;

    public ErrorResponse(ErrorCode code, String text) {
        this.code = code;
        this.text = text;
    }
}
