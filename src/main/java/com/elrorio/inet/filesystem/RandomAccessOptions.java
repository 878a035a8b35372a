package com.elrorio.inet.filesystem;

/** What opening does to the file: the append, create and truncate bits of the SFTP open flags. */
public enum RandomAccessOptions {
    EXISTING(0), APPEND(0x04 | 0x08), CREATE(0x08), CREATE_TRUNCATE(0x08 | 0x10);

    private final int value;

    RandomAccessOptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
