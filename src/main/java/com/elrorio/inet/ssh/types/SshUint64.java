/*
 * Reads and writes eight-byte big-endian values as two uint32 halves.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** SSH "uint64": eight bytes, most significant first. */
public final class SshUint64 {

    private SshUint64() {
    }

    public static long readLongFrom(InputStream is) throws IOException {
        // Java evaluates the left operand first, so the high word is read first; both halves are
        // unsigned, so the OR cannot disturb the high word.
        return (SshUint32.readLongFrom(is) << 32) | SshUint32.readLongFrom(is);
    }

    public static void writeLongTo(long value, OutputStream os) throws IOException {
        // The high word is shifted down first; writeLongTo keeps only the low 32 bits of each
        // call.
        SshUint32.writeLongTo(value >>> 32, os);
        SshUint32.writeLongTo(value, os);
    }
}
