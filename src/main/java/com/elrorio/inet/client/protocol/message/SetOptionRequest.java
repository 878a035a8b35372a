package com.elrorio.inet.client.protocol.message;

/**
 * Deletes a file or folder, a folder with its contents when recursive is set (the name is the first commit's; the session's delete sends it).
 */
public class SetOptionRequest extends Request {

    public final String path;
    public final boolean recursive;

    public SetOptionRequest(String path, boolean recursive) {
        this.path = path;
        this.recursive = recursive;
    }
}
