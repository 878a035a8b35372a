/*
 * Base for one key exchange method: a subclass runs its message exchange over the given transport,
 * in the client or server role, and returns a KeyCreator from which TransportClient takes the
 * exchange hash and derives keys.
 */
package com.elrorio.inet.ssh.transport.kex;

import com.elrorio.inet.ssh.transport.KeyCreator;
import com.elrorio.inet.ssh.transport.Transport;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;

import java.io.IOException;
import java.security.KeyPair;

/** One key exchange method, run over a transport after KEXINIT. */
public abstract class KeyExchange {

    protected final String algorithm;
    protected final Transport transport;

    protected KeyExchange(String algorithm, Transport transport) {
        this.algorithm = algorithm;
        this.transport = transport;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * verifyHostKey chooses whether the server's host key signature is checked.
     */
    public abstract KeyCreator runClient(boolean verifyHostKey, KeyFormat keyFormat) throws IOException;

    public abstract KeyCreator runServer(KeyPair hostKey, KeyFormat keyFormat) throws IOException;
}
