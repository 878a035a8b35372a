/*
 * Opens the file read-only and seeks to the given offset once, in the constructor. Every read and
 * close then goes straight to the RandomAccessFile, so reading starts at that offset and moves
 * forward.
 */
package com.elrorio.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a file from a given offset.
 */
public class RandomAccessFileInputStream extends InputStream {

    private final RandomAccessFile file;

    public RandomAccessFileInputStream(File file, long offset) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        this.file.seek(offset);
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        return file.read(buffer, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
