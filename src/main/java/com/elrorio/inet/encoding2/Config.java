/*
 * Holds the endpoint and socket options for one connection and turns them into a connected socket
 * in createSocket. All settings are plain mutable fields set through the constructors and setters.
 * The copy constructor carries over every setting except the two stored streams, which stay null
 * in the copy. The connect timeout and the read timeout start out equal and can differ only
 * through their setters.
 */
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

    private String host;
    private int port;
    private int timeout;
    private long readingTimeout;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private String proxyType;
    /**
     * Boxed so that null means not set: createSocket then leaves the platform default in place,
     * while the getters report 0 and false.
     */
    private Integer trafficClass;
    private Boolean tcpNoDelay;
    private InputStream inputStream;
    private OutputStream outputStream;

    public Config(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        // The read timeout defaults to the connect timeout.
        this.readingTimeout = timeout;
    }

    public Config(Config other) {
        // This chain passes through the proxy constructor, which resets readingTimeout to timeout,
        // so the extra fields must be copied after it.
        this(other.host, other.port, other.timeout, other.proxyHost, other.proxyPort, other.proxyUser, other.proxyPassword, other.proxyType);
        readingTimeout = other.readingTimeout;
        trafficClass = other.trafficClass;
        tcpNoDelay = other.tcpNoDelay;
    }

    public Config(String host, int port, int timeout, String proxyHost, int proxyPort,
                  String proxyUser, String proxyPassword, String proxyType) {
        this(host, port, timeout);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.proxyType = proxyType;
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

    /**
     * Returns the same field as getHost; setHostname changes what both return.
     */
    public String getHostname() {
        return host;
    }

    public void setHostname(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getConnectionTimeout() {
        return timeout;
    }

    public void setConnectionTimeout(long timeout) {
        // The cast keeps only the low 32 bits, so a value of 2^31 ms becomes -2^31, which
        // Socket.connect refuses as a negative timeout.
        this.timeout = (int) timeout;
    }

    public long getReadingTimeout() {
        return readingTimeout;
    }

    public void setReadingTimeout(long readingTimeout) {
        this.readingTimeout = readingTimeout;
    }

    public int getTrafficClass() {
        return trafficClass == null ? 0 : trafficClass;
    }

    public void setTrafficClass(Integer trafficClass) {
        this.trafficClass = trafficClass;
    }

    public boolean getTcpNoDelay() {
        return tcpNoDelay != null && tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserId() {
        return proxyUser;
    }

    public void setProxyUserId(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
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
        // A null or empty proxyHost gives a direct socket; otherwise a SOCKS proxy is used, and
        // proxyType and the proxy credentials play no part here.
        Socket socket = proxyHost == null || proxyHost.length() == 0 ? new Socket()
                : new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort)));
        // Connects with the connect timeout in milliseconds, where 0 means no limit; the options
        // below are applied only after the connection is made.
        socket.connect(new InetSocketAddress(host, port), timeout);
        // The read timeout is narrowed to int as well; 0 lets reads block without limit.
        socket.setSoTimeout((int) readingTimeout);
        if (trafficClass != null) {
            socket.setTrafficClass(trafficClass);
        }
        if (tcpNoDelay != null) {
            socket.setTcpNoDelay(tcpNoDelay);
        }
        return socket;
    }
}
