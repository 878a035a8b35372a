package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * Takes the packets that arrive for a data-channel session.
 */
public interface Replyable {

    void onReply(Packet packet);
}
