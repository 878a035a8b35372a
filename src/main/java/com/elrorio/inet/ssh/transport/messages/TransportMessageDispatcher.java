/*
 * Callbacks that a dispatchable message calls; returning true tells the transport the message was
 * handled.
 */
package com.elrorio.inet.ssh.transport.messages;

public interface TransportMessageDispatcher {

    boolean onSshMsgIgnore(SshMsgIgnore message);

    boolean onSshMsgUnknown(SshMsgUnknown message);
}
