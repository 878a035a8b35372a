/*
 * Reads and writes SSH strings as byte arrays, or as text in a named charset.
 */
package com.elrorio.inet.ssh.types;

import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** SSH "string": a uint32 length, then that many bytes. */
public final class SshString {

    private SshString() {
    }

    public static byte[] readValue(InputStream is) throws IOException {
        // Allocates exactly the declared length and fills it through IoUtils.readFully.
        return IoUtils.readFully(new byte[SshUint32.readIntFrom(is)], is);
    }

    public static String readValue(InputStream is, String charset) throws IOException {
        return new String(readValue(is), charset);
    }

    public static void writeValue(byte[] value, OutputStream os) throws IOException {
        // For example, the name ssh-rsa is written as 00 00 00 07 followed by its seven bytes.
        SshUint32.writeLongTo(value.length, os);
        os.write(value);
    }

    public static void writeValue(String value, String charset, OutputStream os) throws IOException {
        writeValue(value.getBytes(charset), os);
    }
}
