package com.elrorio.inet.filesystem;

/** How a remote file is opened: the read and write bits of the SFTP open flags. */
public enum AccessMode {
    READ(1), WRITE(2), READ_WRITE(3);

    private final int value;

    AccessMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
