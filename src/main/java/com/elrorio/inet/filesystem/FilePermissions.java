package com.elrorio.inet.filesystem;

/** POSIX mode bits: the file type and the permissions. */
public class FilePermissions {

    private final int value;

    public FilePermissions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public FileType getFileType() {
        return FileType.of(value);
    }

    /** As in a long directory listing, e.g. drwxr-xr-x. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getFileType() == FileType.DIRECTORY ? "d" : getFileType() == FileType.LINK ? "l" : "-");
        for (int i = 8; i >= 0; i--) {
            sb.append((value & (1 << i)) == 0 ? '-' : "rwx".charAt(2 - i % 3));
        }
        return sb.toString();
    }
}
