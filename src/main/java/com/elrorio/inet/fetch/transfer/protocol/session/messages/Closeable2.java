package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * Takes the peer's request to stop.
 */
public interface Closeable2 {

    void onStop(Stop stop);
}
