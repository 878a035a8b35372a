package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * A packet that carries bytes of the transfer.
 */
public abstract class Payload extends Packet {

    public final byte[] data;

    protected Payload(int session, byte[] data) {
        super(session);
        this.data = data;
    }
}
