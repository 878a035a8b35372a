/*
 * Wraps a stream and decodes SSH wire values from it: strings either as UTF-8 text or as raw
 * bytes, and uint32 values returned as long.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads SSH wire types from a stream. */
public class SshReader extends FilterInputStream {

    public SshReader(InputStream in) {
        super(in);
    }

    public String readString() throws IOException {
        return SshString.readValue(in, "UTF-8");
    }

    public byte[] readStringAsByteArray() throws IOException {
        return SshString.readValue(in);
    }

    public long readUint32() throws IOException {
        return SshUint32.readLongFrom(in);
    }
}
