package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * The sender has every chunk acknowledged and asks the receiver to finish.
 */
public class Probe extends Packet {

    static final int TYPE = 8;

    public Probe(int session) {
        super(session);
    }

    public void accept(Handler2 handler) {
        handler.onProbe(this);
    }

    int type() {
        return TYPE;
    }
}
