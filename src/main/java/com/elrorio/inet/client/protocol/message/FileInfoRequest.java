package com.elrorio.inet.client.protocol.message;

/**
 * Asks for the attributes of a file or folder.
 */
public class FileInfoRequest extends Request {

    public final String path;

    public FileInfoRequest(String path) {
        this.path = path;
    }
}
