package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * The receiver has written everything (or the peer aborts): stop the session.
 */
public class Stop extends Packet {

    static final int TYPE = 7;

    public Stop(int session) {
        super(session);
    }

    public void accept(Handler2 handler) {
        handler.onStop(this);
    }

    int type() {
        return TYPE;
    }
}
