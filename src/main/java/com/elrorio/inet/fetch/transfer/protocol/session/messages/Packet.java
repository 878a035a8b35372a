/*
 * Defines the wire form shared by every data-channel packet and rebuilds packet objects from raw
 * datagrams. encode writes a type byte, the 4-byte session and then the subclass's own fields.
 * decode reads the same header and switches on the type to construct the matching subclass, and
 * accept dispatches to the Handler2 method for the concrete type. The two address fields are not
 * on the wire: SessionRegistry sets sourceAddress when a datagram arrives and sends to
 * targetAddress.
 */
package com.elrorio.inet.fetch.transfer.protocol.session.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A datagram of the data channel: its type, the session it belongs to and its own fields.
 */
public abstract class Packet {

    public final int session;
    public InetSocketAddress sourceAddress;
    public InetSocketAddress targetAddress;

    protected Packet(int session) {
        this.session = session;
    }

    public abstract void accept(Handler2 handler);

    abstract int type();

    /**
     * Empty by default, so packets without fields, such as Ready or Stop, encode to the 5-byte
     * header.
     */
    void writeFields(DataOutputStream out) throws IOException {
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type());
        out.writeInt(session);
        writeFields(out);
        return bytes.toByteArray();
    }

    public static Packet decode(byte[] bytes, int length) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, length));
        // Read as a signed byte; the type constants all fit, and any other value reaches default
        // and fails.
        int type = in.readByte();
        // A datagram too short for a field makes the read throw EOFException, an IOException, so
        // SessionRegistry drops it.
        int session = in.readInt();
        switch (type) {
            case Data.TYPE:
                int id = in.readInt();
                int offset = in.readInt();
                int count = in.readInt();
                // A Data packet with 3 payload bytes is 1 + 4 + 16 + 3 = 24 bytes long.
                int size = in.readInt();
                // Rejects a negative length or one larger than the bytes left before allocating.
                // The offset is not checked here; Segment.put drops out-of-range offsets.
                if (size < 0 || size > in.available() || count < 0) {
                    throw new IOException();
                }
                byte[] data = new byte[size];
                in.readFully(data);
                return new Data(session, id, offset, count, data);
            case Ack.TYPE:
                return new Ack(session, in.readInt());
            case Sync.TYPE:
                return new Sync(session, in.readLong());
            case Wait.TYPE:
                return new Wait(session, in.readLong());
            case Ready.TYPE:
                return new Ready(session);
            case Failure.TYPE:
                return new Failure(session);
            case Stop.TYPE:
                return new Stop(session);
            case Probe.TYPE:
                return new Probe(session);
            default:
                throw new IOException();
        }
    }
}
