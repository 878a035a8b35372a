package com.elrorio.util.net.connect;

import com.elrorio.net.cidr.Endpoint;
import com.elrorio.net.cidr.Range;
import com.elrorio.util.net.socket.NetConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Opens the TCP connection a {@link Range} describes: to its end point within its time limit,
 * through its start point as a SOCKS proxy when it has one.
 */
public class Connector {

    private final Range range;
    private final SocketFactory factory;
    private final Proxy proxy;

    /**
     * @param factory the socket factory, null for the default
     * @param proxy the proxy, null to take it from the range
     */
    public Connector(Range range, SocketFactory factory, Proxy proxy) {
        this.range = range;
        this.factory = factory;
        this.proxy = proxy;
    }

    public NetConnection connect() throws IOException {
        Proxy via = proxy;
        Endpoint start = range.getStart();
        if (via == null && start != null) {
            via = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(start.getAddress(), start.getPort()));
        }
        Socket socket = via != null ? new Socket(via)
                : (factory != null ? factory : SocketFactory.getDefault()).createSocket();
        Endpoint end = range.getEnd();
        try {
            socket.connect(new InetSocketAddress(end.getAddress(), end.getPort()), (int) range.getLimit());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return new NetConnection(socket);
    }
}
