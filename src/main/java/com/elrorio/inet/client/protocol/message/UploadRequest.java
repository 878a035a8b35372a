package com.elrorio.inet.client.protocol.message;

/**
 * Opens an upload into a file from an offset, compressed or not.
 */
public class UploadRequest extends Request {

    public final String path;
    public final long offset;
    public final boolean compress;

    public UploadRequest(String path, long offset, boolean compress) {
        this.path = path;
        this.offset = offset;
        this.compress = compress;
    }
}
