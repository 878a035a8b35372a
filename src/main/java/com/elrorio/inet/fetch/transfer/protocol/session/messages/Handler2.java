package com.elrorio.inet.fetch.transfer.protocol.session.messages;

/**
 * Visits the packets of the data channel; a session overrides those it answers.
 */
public interface Handler2 {

    default void onData(Data data) {
    }

    default void onAck(Ack ack) {
    }

    default void onSync(Sync sync) {
    }

    default void onWait(Wait wait) {
    }

    default void onReady(Ready ready) {
    }

    default void onError(Failure failure) {
    }

    default void onStop(Stop stop) {
    }

    default void onProbe(Probe probe) {
    }
}
