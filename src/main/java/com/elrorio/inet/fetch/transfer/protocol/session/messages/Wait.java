/*
 * Round-trip probe stamped with the sender's time. It encodes as the header plus an 8-byte time,
 * 13 bytes in all, and the receiver echoes that time back in a Sync.
 */
package com.elrorio.inet.fetch.transfer.protocol.session.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The sender's round-trip measurement, stamped with its send time.
 */
public class Wait extends Packet {

    static final int TYPE = 4;

    public final long time;

    public Wait(int session, long time) {
        super(session);
        this.time = time;
    }

    public void accept(Handler2 handler) {
        handler.onWait(this);
    }

    int type() {
        return TYPE;
    }

    void writeFields(DataOutputStream out) throws IOException {
        out.writeLong(time);
    }
}
