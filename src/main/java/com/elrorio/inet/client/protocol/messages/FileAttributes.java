/*
 * Immutable, serializable description of one remote file or folder as the server reports it,
 * carried inside list and info responses.
 */
package com.elrorio.inet.client.protocol.messages;

import java.io.Serializable;

/**
 * A remote file or folder as the server reports it.
 */
public class FileAttributes implements Serializable {

    public final String name;
    public final long size;
    public final long modificationTime;
    public final boolean readable;
    public final boolean writable;
    /**
     * Kept private and read only through isDirectory, which the comparator uses to put folders
     * ahead of files.
     */
    private final boolean directory;

    public FileAttributes(String name, long size, long modificationTime, boolean readable, boolean writable,
                          boolean directory) {
        this.name = name;
        this.size = size;
        this.modificationTime = modificationTime;
        this.readable = readable;
        this.writable = writable;
        this.directory = directory;
    }

    public boolean isDirectory() {
        return directory;
    }
}
