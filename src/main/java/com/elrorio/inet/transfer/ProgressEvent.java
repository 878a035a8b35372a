/*
 * Carries one progress report of a file transfer: the file name, an optional directory, the path,
 * a type code and three byte counts. All of these are fixed at construction. The shorter
 * constructor chains to the full one and leaves the directory null.
 */
package com.elrorio.inet.transfer;

import java.util.EventObject;

/**
 * Progress of one file transfer: the bytes moved so far, in the last step and in all.
 */
public class ProgressEvent extends EventObject
{
    private final String name;
    private final String directory;
    private final String path;
    private final int type;
    private final long bytes;
    private final long delta;
    private final long total;

    public ProgressEvent(Object source, String name, String path, int type, long bytes, long delta, long total) {
        // Reports built through this constructor have a null directory, so callers of getDirectory
        // must allow for null.
        this(source, name, null, path, type, bytes, delta, total);
    }

    public ProgressEvent(Object source, String name, String directory, String path, int type, long bytes, long delta,
                         long total) {
        // EventObject keeps the source, so getSource returns the object that sent the report.
        super(source);
        this.name = name;
        this.directory = directory;
        this.path = path;
        this.type = type;
        this.bytes = bytes;
        this.delta = delta;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }

    /** 0 for an upload, 1 for a download. */
    public int getType() {
        return type;
    }

    public long getBytes() {
        return bytes;
    }

    public long getDelta() {
        return delta;
    }

    public long getTotal() {
        return total;
    }
}
