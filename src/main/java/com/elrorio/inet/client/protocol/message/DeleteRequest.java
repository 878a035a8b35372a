package com.elrorio.inet.client.protocol.message;

/**
 * Makes a folder (the name is the first commit's; the session's makeDirectory sends it).
 */
public class DeleteRequest extends Request {

    public final String path;

    public DeleteRequest(String path) {
        this.path = path;
    }
}
