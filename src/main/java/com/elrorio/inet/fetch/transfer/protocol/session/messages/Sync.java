package com.elrorio.inet.fetch.transfer.protocol.session.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answers a {@link Wait}, echoing its time, so the sender learns the round trip.
 */
public class Sync extends Packet {

    static final int TYPE = 3;

    public final long time;

    public Sync(int session, long time) {
        super(session);
        this.time = time;
    }

    public void accept(Handler2 handler) {
        handler.onSync(this);
    }

    int type() {
        return TYPE;
    }

    void writeFields(DataOutputStream out) throws IOException {
        out.writeLong(time);
    }
}
