package com.elrorio.inet.encoding2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Connection endpoint (host, port, timeout, optional SOCKS proxy) that opens the socket.
 * The static flag is an obfuscator flag holder and stays false.
 */
public class Config {
    public static boolean flag;

    private final String host;
    private final int port;
    private final int timeout;
    private String proxyHost;
    private int proxyPort;
    private InputStream inputStream;
    private OutputStream outputStream;

    public Config(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public Config(String host, int port, int timeout, String proxyHost, int proxyPort,
                  String proxyUser, String proxyPassword, String proxyType) {
        this(host, port, timeout);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    /** The streams of the channel the socket is opened for. */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /** Opens a socket to the endpoint, through the SOCKS proxy when one is set. */
    public Socket createSocket() throws IOException {
        Socket socket = proxyHost == null || proxyHost.length() == 0 ? new Socket()
                : new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort)));
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        return socket;
    }
}
