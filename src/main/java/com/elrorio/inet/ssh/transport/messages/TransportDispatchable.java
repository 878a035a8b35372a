package com.elrorio.inet.ssh.transport.messages;

/** A transport message that the transport itself may handle. */
public interface TransportDispatchable {

    /** @return true when the dispatcher handled the message */
    boolean accept(TransportMessageDispatcher dispatcher);
}
