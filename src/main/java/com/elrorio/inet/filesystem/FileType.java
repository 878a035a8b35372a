package com.elrorio.inet.filesystem;

/** The kind of a remote file, from the POSIX file type bits. */
public enum FileType {
    FILE, DIRECTORY, LINK, OTHER;

    public static FileType of(int mode) {
        switch (mode & 0170000) {
            case 0100000:
                return FILE;
            case 0040000:
                return DIRECTORY;
            case 0120000:
                return LINK;
            default:
                return OTHER;
        }
    }
}
