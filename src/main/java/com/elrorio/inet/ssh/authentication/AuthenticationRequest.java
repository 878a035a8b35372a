/*
 * Runs one user authentication attempt over the transport. The caller sets user, service name and
 * transport, then calls run, which sends the request built by the subclass's createRequest and
 * reads replies until a verdict arrives. run never throws: any failure, including a refusal, is
 * stored, and getError returns null after run only on success.
 */
package com.elrorio.inet.ssh.authentication;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.util.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One user authentication (RFC 4252); subclasses write the method's part of SSH_MSG_USERAUTH_REQUEST.
 * A failure is kept in {@link #getError()}.
 */
public abstract class AuthenticationRequest implements Runnable, Cloneable {

    protected User user;
    protected String serviceName;
    protected TransportClient transport;
    private Throwable error;

    public void setUser(User user) {
        this.user = user;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setTransportSession(TransportClient transport) {
        this.transport = transport;
    }

    public Throwable getError() {
        return error;
    }

    /** The request up to and including the method name. */
    protected ByteArrayOutputStream start(String method) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        SshString.writeValue(user.getName(), "UTF-8", bos);
        SshString.writeValue(serviceName, "UTF-8", bos);
        SshString.writeValue(method, "UTF-8", bos);
        return bos;
    }

    /** Writes the rest of the request after {@link #start(String)}. */
    protected abstract ByteArrayOutputStream createRequest() throws IOException;

    public void run() {
        try {
            transport.sendMessage(new SshMsgUnknown(50, createRequest().toByteArray()));
            // Banners (53) are skipped and the loop reads on. Success (52) ends the attempt, and
            // failure (51) throws with the first string of its payload, the methods that can
            // continue. Any other type throws an IOException.
            while (true) {
                Message reply = transport.receiveMessage();
                if (reply.getType() == 52) {
                    return;
                }
                if (reply.getType() == 51) {
                    byte[] data = ((SshMsgUnknown) reply).getData();
                    throw new AuthenticationException(SshString.readValue(new ByteArrayInputStream(data), "UTF-8"));
                }
                if (reply.getType() != 53) {
                    throw new IOException(reply.toString());
                }
            }
        } catch (Exception e) {
            error = e;
        }
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
