/*
 * Reads and writes four-byte big-endian unsigned values as a long or an int; an instance only
 * holds a value to write.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** SSH "uint32": four bytes, most significant first. */
public final class SshUint32 {

    private final long value;

    public SshUint32(long value) {
        this.value = value;
    }

    /**
     * The value is built in a long, so it stays unsigned, from 0 to 4294967295.
     */
    public static long readLongFrom(InputStream is) throws IOException {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | SshByte.readIntFrom(is);
        }
        return v;
    }

    public static int readIntFrom(InputStream is) throws IOException {
        // The cast keeps the low 32 bits, so values of 2^31 and above turn negative; FF FF FF FF
        // gives -1.
        return (int) readLongFrom(is);
    }

    public static void writeLongTo(long value, OutputStream os) throws IOException {
        // Only the low 32 bits are written; any higher bits are dropped.
        os.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    public static void writeIntTo(int value, OutputStream os) throws IOException {
        // The int widens with sign extension, but only its low 32 bits are written, so -1 gives FF
        // FF FF FF.
        writeLongTo(value, os);
    }

    public void writeTo(OutputStream os) throws IOException {
        writeLongTo(value, os);
    }
}
