/*
 * Turns the input stream into typed SFTP packets. Each frame is read whole, its first byte selects
 * a class from the registry, and the rest is parsed by SftpPacket.readFrom in the given charset.
 * Registrations may change between reads.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Reads SFTP packets: uint32 length, byte type, then the body through the packet class's reader. */
public class PacketReader {

    private final InputStream in;
    /**
     * Maps a type number from 0 to 255 to its packet class. Registering a code again replaces the
     * earlier class.
     */
    private final Map<Integer, Class> packets = new HashMap<Integer, Class>();

    public PacketReader(InputStream in) {
        this.in = in;
    }

    public void registerPacket(int code, Class cls) {
        packets.put(code, cls);
    }

    public void unregisterPacket(int code) {
        packets.remove(code);
    }

    public boolean knowsPacket(int code) {
        return packets.containsKey(code);
    }

    public SftpPacket readPacket(String charset) throws IOException {
        byte[] packet = SshString.readValue(in);
        // The mask reads the type byte as unsigned, so type 200 looks up key 200 and not -56.
        Class cls = packets.get(packet[0] & 0xff);
        if (cls == null) {
            // An unregistered type fails with the type number as the message. The frame has
            // already been consumed, so the next read starts at the next packet.
            throw new SftpException(Integer.toString(packet[0] & 0xff));
        }
        // Offset 1 skips the type byte, so the class's reader starts at the body.
        return SftpPacket.readFrom(new ByteArrayInputStream(packet, 1, packet.length - 1), cls, charset);
    }

    public void close() {
        IoUtils.closeQuietly(in);
    }
}
