/*
 * Sends SSH_MSG_SERVICE_REQUEST for the set service name over the set session and reads exactly
 * one reply; anything but SERVICE_ACCEPT becomes a TransportException. run never throws: every
 * exception is stored, and the caller checks getError afterwards, where null means accepted.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;

/** Asks the server for a service (RFC 4253, 10); a failure is kept in {@link #getError()}. */
public class ServiceRequest implements Runnable {

    private String serviceName;
    private Transport session;
    private Throwable error;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setSession(Transport session) {
        this.session = session;
    }

    public void run() {
        try {
            session.sendMessage(new SshMsgServiceRequest(serviceName));
            Message reply = session.receiveMessage();
            if (!(reply instanceof SshMsgServiceAccept)) {
                throw new TransportException(reply.toString());
            }
        } catch (Exception e) {
            error = e;
        }
    }

    public Throwable getError() {
        return error;
    }
}
