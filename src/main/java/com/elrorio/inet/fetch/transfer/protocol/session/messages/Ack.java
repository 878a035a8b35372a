/*
 * Acknowledges one complete chunk by id. It encodes as the type byte, the session and the id, 9
 * bytes in all, and dispatches to a handler's onAck.
 */
package com.elrorio.inet.fetch.transfer.protocol.session.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The receiver has chunk {@code id} complete.
 */
public class Ack extends Packet {

    static final int TYPE = 2;

    public final int id;

    public Ack(int session, int id) {
        super(session);
        this.id = id;
    }

    public void accept(Handler2 handler) {
        handler.onAck(this);
    }

    int type() {
        return TYPE;
    }

    void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(id);
    }
}
