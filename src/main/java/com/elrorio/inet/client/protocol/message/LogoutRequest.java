package com.elrorio.inet.client.protocol.message;

/**
 * Ends the session; not answered.
 */
public class LogoutRequest extends Request {

    public LogoutRequest() {
    }
}
