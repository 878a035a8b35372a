package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * A data-channel session that can be stopped.
 */
public interface Cancellable {

    void cancel();
}
