package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.util.HostKeyVerifier;

import java.io.IOException;
import java.net.Socket;

/** The SSH binary packet layer, as the key exchange and the layers above see it. */
public interface Transport {

    void registerMessage(int type, Class messageClass);

    void sendMessage(Message message) throws IOException;

    Message receiveMessage() throws IOException;

    HostKeyVerifier getHostKeyVerifier();

    Socket getSocket();

    AlgorithmSuite getCurrentSuite();

    ProtocolVersion getClientVersion();

    ProtocolVersion getServerVersion();
}
