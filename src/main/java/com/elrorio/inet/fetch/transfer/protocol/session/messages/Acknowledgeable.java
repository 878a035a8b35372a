package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * Takes the receiver's acknowledgements of chunks.
 */
public interface Acknowledgeable {

    void onAck(Ack ack);
}
