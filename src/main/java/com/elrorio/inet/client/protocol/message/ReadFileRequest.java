package com.elrorio.inet.client.protocol.message;

/**
 * Asks for the MD5 checksum of a file.
 */
public class ReadFileRequest extends Request {

    public final String path;

    public ReadFileRequest(String path) {
        this.path = path;
    }
}
