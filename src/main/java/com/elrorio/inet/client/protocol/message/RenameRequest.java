package com.elrorio.inet.client.protocol.message;

/**
 * Renames or moves a file or folder.
 */
public class RenameRequest extends Request {

    public final String from;
    public final String to;

    public RenameRequest(String from, String to) {
        this.from = from;
        this.to = to;
    }
}
