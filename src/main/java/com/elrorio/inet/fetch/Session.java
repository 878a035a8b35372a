package com.elrorio.inet.fetch;

import java.io.IOException;

/**
 * One transfer over the data channel, sending or receiving. {@link #execute} runs it in the
 * calling thread until all data has passed, the peer stops it or it fails.
 */
public interface Session {

    int getId();

    void execute(ProgressListener listener) throws IOException;

    void cancel();
}
