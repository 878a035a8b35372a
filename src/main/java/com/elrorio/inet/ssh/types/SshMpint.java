/*
 * Reads and writes mpints as BigInteger through SshString.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** SSH "mpint": a two's complement integer in a string. */
public final class SshMpint {

    private SshMpint() {
    }

    public static BigInteger readBigIntegerFrom(InputStream is) throws IOException {
        byte[] data = SshString.readValue(is);
        // An empty string means zero; any other bytes are read as signed two's complement, so a
        // leading 0x80 byte gives a negative value.
        return data.length == 0 ? BigInteger.ZERO : new BigInteger(data);
    }

    public static void writeBigIntegerTo(BigInteger value, OutputStream os) throws IOException {
        // Zero is written as an empty string; toByteArray gives the shortest two's complement
        // form, so 128 is written as 00 80.
        SshString.writeValue(value.signum() == 0 ? new byte[0] : value.toByteArray(), os);
    }
}
