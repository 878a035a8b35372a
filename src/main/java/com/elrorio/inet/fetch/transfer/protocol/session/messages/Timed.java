package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * Takes the answers to round-trip measurements.
 */
public interface Timed {

    void onSync(Sync sync);
}
