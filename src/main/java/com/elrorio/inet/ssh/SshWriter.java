/*
 * Wraps a stream and encodes SSH wire values onto it: single bytes, uint32 values given as long,
 * and strings from UTF-8 text or raw bytes.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes SSH wire types to a stream. */
public class SshWriter extends FilterOutputStream {

    public SshWriter(OutputStream out) {
        super(out);
    }

    /**
     * Only the low eight bits of value reach the stream.
     */
    public void writeByte(int value) throws IOException {
        out.write(value);
    }

    public void writeUint32(long value) throws IOException {
        SshUint32.writeLongTo(value, out);
    }

    public void writeString(String value) throws IOException {
        SshString.writeValue(value, "UTF-8", out);
    }

    public void writeString(byte[] value) throws IOException {
        SshString.writeValue(value, out);
    }

    /**
     * Hands the whole array to the wrapped stream in one call instead of FilterOutputStream's
     * byte-at-a-time path.
     */
    @Override
    public void write(byte[] data) throws IOException {
        out.write(data);
    }
}
