/*
 * Serialises each packet into a buffer, stamps it with a fresh request id, and writes it as one
 * length-prefixed frame.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes SFTP packets with their length, numbering the requests. */
public class PacketWriter {

    private final OutputStream out;
    /**
     * Ids start at 1 and grow by one for every packet written, whatever its type.
     */
    private long nextId = 1;

    public PacketWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * synchronized keeps the id increment and the frame write together, so concurrent callers
     * neither share an id nor interleave frames.
     */
    public synchronized void writePacket(SftpPacket packet, String charset) throws IOException {
        packet.setId(nextId++);
        // Buffering the packet first gives the length that SshString.writeValue puts in front of
        // the bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        packet.writeTo(bos, charset);
        SshString.writeValue(bos.toByteArray(), out);
        out.flush();
    }

    public void close() {
        IoUtils.closeQuietly(out);
    }
}
