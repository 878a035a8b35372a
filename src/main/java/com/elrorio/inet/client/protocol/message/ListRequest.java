/*
 * Carries the path of the remote folder whose entries the server should list.
 */
package com.elrorio.inet.client.protocol.message;

/**
 * Lists a folder.
 */
public class ListRequest extends Request {

    public final String path;

    public ListRequest(String path) {
        this.path = path;
    }
}
