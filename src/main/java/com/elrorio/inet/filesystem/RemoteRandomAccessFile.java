package com.elrorio.inet.filesystem;

import java.io.IOException;

/** Reads and writes a remote file at a file pointer. */
public interface RemoteRandomAccessFile {

    int read(byte[] buf, int off, int len) throws IOException;

    void write(byte[] buf, int off, int len) throws IOException;

    long getFilePointer();

    void setFilePointer(long pos);

    void close() throws IOException;
}
