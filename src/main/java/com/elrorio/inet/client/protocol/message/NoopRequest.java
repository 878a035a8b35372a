package com.elrorio.inet.client.protocol.message;

/**
 * Keeps the connection alive.
 */
public class NoopRequest extends Request {

    public NoopRequest() {
    }
}
