package com.elrorio.inet.filesystem;

/** Accepts every file but the one with the given name. */
public class NameFilter implements RemoteFileFilter {

    private final String name;

    public NameFilter(String name) {
        this.name = name;
    }

    public boolean accept(RemoteFile file) {
        return !file.getFilename().equals(name);
    }
}
