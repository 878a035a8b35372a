package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * The peer gave up on the session.
 */
public class Failure extends Packet {

    static final int TYPE = 6;

    public Failure(int session) {
        super(session);
    }

    public void accept(Handler2 handler) {
        handler.onError(this);
    }

    int type() {
        return TYPE;
    }
}
