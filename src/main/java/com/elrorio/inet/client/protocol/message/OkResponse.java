package com.elrorio.inet.client.protocol.message;

/**
 * The server carried the request out.
 */
public class OkResponse extends Message {

    public OkResponse() {
    }
}
