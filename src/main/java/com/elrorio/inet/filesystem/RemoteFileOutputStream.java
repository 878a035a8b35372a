/*
 * Adapts a remote random-access file to OutputStream. It opens the file for writing with the
 * create and truncate flags, then forwards every write and the close to it.
 */
package com.elrorio.inet.filesystem;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a remote file from its start, creating or truncating it. */
public class RemoteFileOutputStream extends OutputStream {

    private final RemoteRandomAccessFile file;

    public RemoteFileOutputStream(RemoteFile file) throws IOException {
        this.file = file.getRandomAccessFile(AccessMode.WRITE, RandomAccessOptions.CREATE_TRUNCATE);
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits of b are kept by the byte cast, as the OutputStream contract
        // expects.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
