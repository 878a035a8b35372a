/*
 * Opens a TCP socket on a separate thread so that the caller can bound the wait. The static
 * connect methods build a connector, attach a ConnectListener, start the thread and wait on the
 * listener. run keeps retrying while connection attempts are refused, either connecting directly
 * (optionally bound to a local address) or through a SOCKS proxy via connectViaProxy. It then
 * publishes the socket or the error and calls the listener's setDone. Clearing the connecting flag
 * from outside stops further retries after the current attempt.
 */
package com.elrorio.inet.encoding2;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SocketConnector
        extends Thread {

    /**
     * Volatile so that the thread that waited on the listener sees the socket written by run.
     */
    private volatile Socket socket = null;
    private boolean connecting = false;
    private InetAddress address = null;
    private int port = 0;
    private IOException error = null;
    private long timeout = 0;
    private InetAddress localAddress = null;
    private int localPort = 0;
    /**
     * Values of zero or below leave the socket's default buffer sizes untouched; see
     * applyBufferSizes.
     */
    private int sendBufferSize = -1;
    private int receiveBufferSize = -1;
    private boolean useProxy = false;
    private String proxyHost;
    private int proxyPort = 1080;
    private String proxyUser;
    private String proxyPassword;
    private String proxyType = STRINGS[0];
    private String hostName = null;
    private ConnectListener listener = null;
    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                unscramble(""),
                unscramble(""),
                unscramble("")
        };
    }

    // Reverses the XOR scrambling of the string constants.
    private static String unscramble(String scrambled) {
        char[] chars = scrambled.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public SocketConnector(InetAddress address, int port, long timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;

    }

    public SocketConnector(String hostName, int port, long timeout) {
        this.hostName = hostName;
        this.port = port;
        this.timeout = timeout;

    }

    public SocketConnector(InetAddress address, int port, long timeout,
                           int sendBufferSize, int receiveBufferSize) {
        this.address= address;
        this.port = port;
        this.timeout = timeout;
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    public SocketConnector(InetAddress address, int port,
                           InetAddress localAddress, int localPort,
                           long timeout) {
        this.address= address;
        this.port = port;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.timeout = timeout;
    }

    public SocketConnector(InetAddress address, int port,
                           InetAddress localAddress, int localPort,
                           long timeout,
                           int sendBufferSize, int receiveBufferSize) {
        this.address = address;
        this.port = port;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.timeout = timeout;
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    public SocketConnector(InetAddress address, int port, long timeout,
                           String proxyHost, int proxyPort,
                           String proxyUser, String proxyPassword, String proxyType) {
        // Chaining first sets the target and timeout; the proxy fields are then filled in and
        // useProxy turns on the proxy branch in run.
        this (address, port, timeout);
        this.useProxy     = true;
        this.proxyHost     = proxyHost;
        this.proxyUser     = proxyUser;
        this.proxyPort     = proxyPort;
        this.proxyPassword = proxyPassword;
        this.proxyType     = proxyType;
    }

    public SocketConnector(String hostName, int port, long timeout,
                           String proxyHost, int proxyPort,
                           String proxyUser, String proxyPassword, String proxyType) {
        this (hostName, port, timeout);
        this.useProxy     = true;
        this.proxyHost     = proxyHost;
        this.proxyUser     = proxyUser;
        this.proxyPort     = proxyPort;
        this.proxyPassword = proxyPassword;
        this.proxyType     = proxyType;
    }

    @Override
    public void run() {
        connecting = true;
        Socket tmpSocket = null;
        while (connecting) {
            try {
                // A local address takes precedence: when it is set, the connection is made
                // directly and the proxy settings are not used.
                if (localAddress == null && !useProxy) {
                    tmpSocket = new Socket(address, port);
                } else if (localAddress == null && useProxy) {
                    tmpSocket = connectViaProxy();
                    if (tmpSocket == null) {
                        // A null socket from the proxy counts as a failed attempt and is retried
                        // while connecting stays true.
                        continue;
                    }
                } else {
                    tmpSocket = new Socket(address, port, localAddress, localPort);
                }
                // Buffer sizes can only be applied once the socket exists; a failure here is an
                // IOException and ends the loop with an error.
                applyBufferSizes(tmpSocket);
                connecting = false;
            } catch (ConnectException e) {
                // connection refused: try again
            } catch (IOException ex) {
                // ConnectException is a subclass of IOException, so it has to be caught first to
                // be retried; any other I/O failure is recorded and stops all attempts.
                error = ex;
                connecting = false;
                break;
            } catch (Exception ex) {
                // Failures that are not I/O errors, such as the unsupported proxy type thrown by
                // connectViaProxy, are wrapped so that callers only ever see an IOException.
                ex.printStackTrace();
                error = new IOException(ex.getMessage());
                connecting = false;
                break;
            }
        }

        socket = tmpSocket;
        // The listener is used without a null check, so attachListener must be called before the
        // thread starts.
        listener.setDone(true);
    }

    public Socket connectViaProxy()
            throws Exception{
        ProxyConnection proxyConnection;
        // A null type falls back to the default type, which selects the Socks5Connection branch
        // below.
        if (proxyType == null) proxyType = STRINGS[0];
        if (proxyType.equals(STRINGS[2])) {
            Socks4Connection socks4Connection = new Socks4Connection(proxyHost, proxyPort);
            socks4Connection.setCredentials(proxyUser, proxyPassword);
            proxyConnection = socks4Connection;
        } else if (proxyType.equals(STRINGS[0])) {
            Socks5Connection socks5Connection = new Socks5Connection(proxyHost, proxyPort);
            socks5Connection.setCredentials(proxyUser, proxyPassword);
            proxyConnection = socks5Connection;
        } else {
            throw new Exception(STRINGS[1]);
        }
        String host = null;
        int port = 0;
        // The proxy receives the host name unresolved when no address was given, and otherwise the
        // numeric form of the address.
        if (address == null) {
            host = hostName;
        } else {
            host = address.getHostAddress();
        }
        port = this.port;

        try {
            Socket socket = null;
            // The same timeout given to this connector is passed on to the proxy handshake.
            proxyConnection.connect(null, host, port, this.timeout);
            socket = proxyConnection.getSocket();
            return socket;
        } catch (Exception proxyConnectionError) {
            throw proxyConnectionError;
        }
    }

    public boolean isConnected() {
        // True only after run has finished with a socket; while the attempt is still running it is
        // false.
        return socket != null;
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    /**
     * Only read at the top of each loop iteration in run, so clearing it does not cancel an
     * attempt that is already in progress.
     */
    public void setConnecting(boolean b) {
        this.connecting = b;
    }

    public boolean hasError() {
        return error != null;
    }

    public Socket getSocket() {
        return (socket);
    }

    public IOException getError() {
        return (error);
    }

    private void applyBufferSizes(Socket socket) throws SocketException {
        if (sendBufferSize > 0) socket.setSendBufferSize(sendBufferSize);
        if (receiveBufferSize > 0) socket.setReceiveBufferSize(receiveBufferSize);
    }

    private void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    /**
     * Package-level entry point that lets the static connect method set the private listener
     * before starting the thread.
     */
    static void attachListener(SocketConnector socketConnector, ConnectListener listener) {
        socketConnector.setListener(listener);
    }

    /** Connects to host:port, waiting at most timeout ms (0: no limit). */
    public static Socket connect(String host, int port, int timeout) throws IOException {
        // The host name is resolved here on the caller's thread, so a lookup failure is thrown
        // before any thread starts and is not covered by the timeout.
        return connect(new SocketConnector(InetAddress.getByName(host), port, timeout), timeout);
    }

    /** Connects to host:port through a SOCKS proxy. */
    public static Socket connect(String host, int port, int timeout, String proxyHost, int proxyPort,
                                 String proxyUser, String proxyPassword, String proxyType) throws IOException {
        // This constructor keeps the host name unresolved, so the proxy path resolves it through
        // connectViaProxy.
        return connect(new SocketConnector(host, port, timeout, proxyHost, proxyPort, proxyUser, proxyPassword,
                proxyType), timeout);
    }

    private static Socket connect(SocketConnector connector, int timeout) throws IOException {
        ConnectListener listener = new ConnectListener();
        attachListener(connector, listener);
        connector.start();
        try {
            // If waitDone returns false, retries are stopped and a timeout is reported even though
            // the connector thread may still be finishing its current attempt.
            if (!listener.waitDone(timeout)) {
                connector.setConnecting(false);
                throw new SocketTimeoutException();
            }
        } catch (InterruptedException e) {
            // Interruption also stops retries and is wrapped, keeping the method's checked
            // exception to IOException.
            connector.setConnecting(false);
            throw new IOException(e);
        }
        // The error is checked before the socket, because a failed run can still leave a socket
        // stored.
        if (connector.hasError()) {
            throw connector.getError();
        }
        return connector.getSocket();
    }
}
