package com.elrorio.inet.client.protocol.data;

import com.elrorio.util.Timeout;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the data channel of a control connection.
 */
public interface ChannelFactory {

    /**
     * @param control the control connection's socket
     * @param timeout how long a session may go without hearing from its peer
     */
    DataChannel open(Socket control, Timeout timeout) throws IOException;
}
