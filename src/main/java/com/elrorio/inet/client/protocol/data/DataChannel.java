/*
 * Owns one UDP socket with 4 MiB send and receive buffers, and a SessionRegistry that serves it.
 * The socket starts unbound. bind must run before sessions are used, and it starts the registry on
 * a daemon thread, so that thread does not keep the JVM alive. receive and send build sessions
 * that share the registry, the channel's timeout and the fixed sizes below.
 */
package com.elrorio.inet.client.protocol.data;

import com.elrorio.inet.fetch.Clock;
import com.elrorio.inet.fetch.ReceiveSession;
import com.elrorio.inet.fetch.Session;
import com.elrorio.inet.fetch.SessionRegistry;
import com.elrorio.inet.fetch.TransferSession;
import com.elrorio.util.Duration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * The UDP data channel: one socket, bound to the address of its control connection (the peer
 * knows it from there), and the sessions that send and receive over it.
 */
public class DataChannel {

    /**
     * Each data segment carries 8 KiB. DefaultFlowControlFactory works out its pacing gap from
     * this size.
     */
    public static final int SEGMENT_SIZE = 8 * 1024;
    static final int BATCH_SIZE = 8;
    static final int WINDOW_SIZE = 8;
    private static final int MAX_RETRIES = 50;
    private static final int BUFFER_SIZE = 4 * 1024 * 1024;

    private final DatagramSocket socket;
    private final SessionRegistry registry;
    private final long timeout;

    public DataChannel(long timeout) throws IOException {
        // Passing null leaves the socket unbound, so its buffer sizes can be set before bind.
        this.socket = new DatagramSocket(null);
        this.socket.setReceiveBufferSize(BUFFER_SIZE);
        this.socket.setSendBufferSize(BUFFER_SIZE);
        this.registry = new SessionRegistry(socket);
        this.timeout = timeout;
    }

    public void bind(InetSocketAddress address) throws IOException {
        socket.bind(address);
        Thread thread = new Thread(registry);
        thread.setDaemon(true);
        thread.start();
    }

    public Session receive(int id, OutputStream output, InetSocketAddress remote) {
        return new ReceiveSession(id, output, remote, registry, WINDOW_SIZE, timeout);
    }

    /**
     * Sending sessions are paced by the caller's clock and retry up to MAX_RETRIES; receiving
     * sessions take no clock.
     */
    public Session send(int id, InputStream input, InetSocketAddress remote, Clock clock) {
        return new TransferSession(id, input, remote, registry, SEGMENT_SIZE, BATCH_SIZE, MAX_RETRIES, WINDOW_SIZE,
                Duration.of(timeout), clock, false);
    }

    public void close() {
        socket.close();
    }
}
