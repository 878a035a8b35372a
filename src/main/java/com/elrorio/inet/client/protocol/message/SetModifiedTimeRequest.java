package com.elrorio.inet.client.protocol.message;

/**
 * Sets a file's modification time (milliseconds since the epoch).
 */
public class SetModifiedTimeRequest extends Request {

    public final String path;
    public final long time;

    public SetModifiedTimeRequest(String path, long time) {
        this.path = path;
        this.time = time;
    }
}
