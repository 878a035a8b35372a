package com.elrorio.inet.fetch.transfer.protocol.session.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Segment {@code offset} of the {@code count} segments of chunk {@code id}. Sent back empty by the
 * receiver, it asks for that segment again.
 */
public class Data extends Payload {

    static final int TYPE = 1;

    public final int id;
    public final int offset;
    public final int count;

    public Data(int session, int id, int offset, int count, byte[] data) {
        super(session, data);
        this.id = id;
        this.offset = offset;
        this.count = count;
    }

    public void accept(Handler2 handler) {
        handler.onData(this);
    }

    int type() {
        return TYPE;
    }

    void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeInt(offset);
        out.writeInt(count);
        out.writeInt(data.length);
        out.write(data);
    }
}
