/*
 * Reads and writes one unsigned byte as an int.
 */
package com.elrorio.inet.ssh.types;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** SSH "byte". */
public final class SshByte {

    private SshByte() {
    }

    /**
     * Returns 0 to 255; end of stream throws EOFException instead of giving -1.
     */
    public static int readIntFrom(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static void writeIntTo(int value, OutputStream os) throws IOException {
        // Only the low 8 bits of value are written.
        os.write(value);
    }
}
