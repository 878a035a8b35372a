package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.kex.KeyExchangeException;

/** The server's host key was refused by the host key verifier. */
public class InvalidHostKeyException extends KeyExchangeException {

    public InvalidHostKeyException(String message) {
        super(message);
    }
}
