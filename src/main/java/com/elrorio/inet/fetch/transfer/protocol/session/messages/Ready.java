/*
 * Tells the sender that the receiver has registered the session. It carries no fields, so it
 * encodes to the bare 5-byte header.
 */
package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * The receiver has registered the session.
 */
public class Ready extends Packet {

    static final int TYPE = 5;

    public Ready(int session) {
        super(session);
    }

    public void accept(Handler2 handler) {
        handler.onReady(this);
    }

    int type() {
        return TYPE;
    }
}
