/*
 * Client for a request/response file protocol that keeps one control connection and one data
 * channel per session. open() connects through a Connector, wraps the socket in a
 * ProtocolConnection, negotiates and authenticates to obtain a StreamCipher, then opens a data
 * channel on the same socket. Control operations each check the connection, execute one request
 * and cast the reply. Transfers first ask the control connection for a task id, then build a
 * stream pipeline of buffering, optional compression and the cipher, and hand it to the data
 * channel, which returns a Session kept in activeTransfer. open() must succeed before any other
 * operation; a null connection marks the client as closed.
 */
package com.elrorio.inet.client;

import com.elrorio.ftpapplet.auth.Credentials;
import com.elrorio.inet.client.protocol.DefaultLoginSettings;
import com.elrorio.inet.client.protocol.Handshake;
import com.elrorio.inet.client.protocol.LoginSettings;
import com.elrorio.inet.client.protocol.ProtocolConnection;
import com.elrorio.inet.client.protocol.codec.Codecs;
import com.elrorio.inet.client.protocol.codec.MessageSerializer;
import com.elrorio.inet.client.protocol.data.ChannelFactories;
import com.elrorio.inet.client.protocol.data.ChannelFactory;
import com.elrorio.inet.client.protocol.data.DataChannel;
import com.elrorio.inet.client.protocol.data.DefaultFlowControlFactory;
import com.elrorio.inet.client.protocol.data.FlowControlFactory;
import com.elrorio.inet.client.protocol.message.DeleteRequest;
import com.elrorio.inet.client.protocol.message.DownloadRequest;
import com.elrorio.inet.client.protocol.message.DownloadResponse;
import com.elrorio.inet.client.protocol.message.FileContentResponse;
import com.elrorio.inet.client.protocol.message.FileInfoRequest;
import com.elrorio.inet.client.protocol.message.FileInfoResponse;
import com.elrorio.inet.client.protocol.message.GetSettingRequest;
import com.elrorio.inet.client.protocol.message.ListRequest;
import com.elrorio.inet.client.protocol.message.ListResponse;
import com.elrorio.inet.client.protocol.message.LogoutRequest;
import com.elrorio.inet.client.protocol.message.Message;
import com.elrorio.inet.client.protocol.message.NoopRequest;
import com.elrorio.inet.client.protocol.message.ReadFileRequest;
import com.elrorio.inet.client.protocol.message.RenameRequest;
import com.elrorio.inet.client.protocol.message.SetModifiedTimeRequest;
import com.elrorio.inet.client.protocol.message.SetOptionRequest;
import com.elrorio.inet.client.protocol.message.SettingResponse;
import com.elrorio.inet.client.protocol.message.UploadRequest;
import com.elrorio.inet.client.protocol.message.UploadResponse;
import com.elrorio.inet.client.protocol.messages.FileAttributes;
import com.elrorio.inet.fetch.Clock;
import com.elrorio.inet.fetch.Session;
import com.elrorio.util.TimeSpan;
import com.elrorio.util.Timeout;
import com.elrorio.util.io.DefaultStreamFilter;
import com.elrorio.util.io.QueueInputStream;
import com.elrorio.util.io.QueueOutputStream;
import com.elrorio.util.io.StreamFilter;
import com.elrorio.io.crypto.ReadWriteQueue;
import com.elrorio.io.crypto.StreamCipher;
import com.elrorio.io.crypto.StreamLoader;
import com.elrorio.net.cidr.Range;
import com.elrorio.util.net.connect.Connector;
import com.elrorio.util.net.protection.ConnectionProtector;
import com.elrorio.util.net.socket.NetConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.logging.Logger;

import static com.elrorio.util.IoUtils.toIOException;
import static com.elrorio.util.Preconditions.checkNotNull;
import static com.elrorio.util.Preconditions.checkState;

/**
 * Holds the session state (connection, dataChannel, streamFilter, activeTransfer) as plain mutable
 * fields with no synchronization, so calls that change it are expected to come from one thread at
 * a time, apart from the async stream helpers.
 */
public class ProtocolClient implements SessionContract {

    /**
     * Failure message passed to checkState by checkConnected.
     */
    private static final String NOT_CONNECTED_MESSAGE = "".intern();

    /**
     * Protocol version handed to every ProtocolConnection built by initSession.
     */
    public static final int VERSION = 2;

    /**
     * Codec built from a MessageSerializer; create() uses it to encode and decode control
     * messages.
     */
    public static final StreamLoader<Message> DEFAULT_PROCESSORS = Codecs.create(new MessageSerializer());

    public static final LoginSettings DEFAULT_PROFILE = new DefaultLoginSettings();

    public static final FlowControlFactory DEFAULT_ADDRESS_RESOLVER = new DefaultFlowControlFactory();

    public static final ChannelFactory DEFAULT_SOCKET_FACTORY = ChannelFactories.standard();

    public static final StreamFilter DEFAULT_CHANNEL_FACTORY = new DefaultStreamFilter();

    private static final String READER_THREAD_NAME = "".intern();
    private static final String WRITER_THREAD_NAME = "".intern();

    /**
     * Thirty seconds. create() passes it as the timeout that initChannel gives to
     * socketFactory.open.
     */
    private static final Timeout CONNECT_TIMEOUT = Timeout.ofSeconds(30L);

    /**
     * Not used inside this class except through getIdleTimeout.
     */
    private static final Timeout IDLE_TIMEOUT = Timeout.of(10L);

    /**
     * 256 * 1024 = 262144 bytes. It is used only by the blocking download and upload paths; the
     * queue-backed stream variants are not buffered here.
     */
    private static final int BUFFER_SIZE = 256 * 1024;

    private final StreamLoader<Message> handlerFactory;
    private final Handshake authenticator;
    private final Credentials settings;
    private final ConnectionProtector transport;
    private final LoginSettings connectionType;
    private final String host;
    private final int port;
    private final ChannelFactory socketFactory;
    private final Timeout timeout;
    private final FlowControlFactory addressResolver;
    private final StreamFilter bufferPool;
    private final Logger logger;

    /**
     * Transfer parameters read when each request is built, so a setter call affects only transfers
     * started afterwards.
     */
    private TimeSpan outgoingListener;
    private TimeSpan incomingListener;
    private boolean passiveMode;

    /**
     * Read only by initSession, so changing it after open() takes effect on the next open().
     */
    private Range transferListener;

    /**
     * Set by open() and cleared by close(). connection doubles as the open/closed marker.
     */
    private ProtocolConnection connection;
    private DataChannel dataChannel;
    private StreamCipher streamFilter;
    /**
     * Session of the transfer in progress, or null; interrupt() cancels it.
     */
    private Session activeTransfer;

    /**
     * Convenience factory that fills in the default codec, login settings, channel factory,
     * CONNECT_TIMEOUT, flow-control factory and stream filter.
     */
    public static ProtocolClient create(Handshake authenticator, Credentials settings,
                                        ConnectionProtector transport, String host, int port, Logger logger,
                                        TimeSpan outgoingListener, TimeSpan incomingListener,
                                        boolean passiveMode, Range transferListener) {
        return new ProtocolClient(DEFAULT_PROCESSORS, authenticator, settings, transport, DEFAULT_PROFILE, host, port, DEFAULT_SOCKET_FACTORY,
            CONNECT_TIMEOUT, DEFAULT_ADDRESS_RESOLVER, DEFAULT_CHANNEL_FACTORY, logger, outgoingListener, incomingListener, passiveMode, transferListener);
    }

    /**
     * Every reference argument is checked with checkNotNull before it is stored, so a null fails
     * here rather than later in open() or during a transfer.
     */
    public ProtocolClient(StreamLoader<Message> handlerFactory, Handshake authenticator, Credentials settings,
                          ConnectionProtector transport, LoginSettings connectionType, String host, int port, ChannelFactory socketFactory,
                          Timeout timeout, FlowControlFactory addressResolver, StreamFilter bufferPool, Logger logger,
                          TimeSpan outgoingListener, TimeSpan incomingListener, boolean passiveMode, Range transferListener) {
        // Captures the flag before any change, so the flip below is relative to its value at
        // construction time.
        boolean debug = ClientFlags.debugFlag;
        checkNotNull(handlerFactory);
        this.handlerFactory = handlerFactory;
        checkNotNull(authenticator);
        this.authenticator = authenticator;
        checkNotNull(settings);
        this.settings = settings;
        checkNotNull(transport);
        this.transport = transport;
        checkNotNull(connectionType);
        this.connectionType = connectionType;
        checkNotNull(host);
        this.host = host;
        checkNotNull(port);
        this.port = port;
        checkNotNull(socketFactory);
        this.socketFactory = socketFactory;
        checkNotNull(timeout);
        this.timeout = timeout;
        checkNotNull(addressResolver);
        this.addressResolver = addressResolver;
        checkNotNull(bufferPool);
        this.bufferPool = bufferPool;
        checkNotNull(logger);
        this.logger = logger;
        checkNotNull(outgoingListener);
        this.outgoingListener = outgoingListener;
        checkNotNull(incomingListener);
        this.incomingListener = incomingListener;
        this.passiveMode = passiveMode;
        checkNotNull(transferListener);
        this.transferListener = transferListener;

        // flips the shared client flag while message verbosity is on
        if(Message.debugFlag) {
            ClientFlags.debugFlag = !debug;
        }
    }

    /**
     * The order matters: authentication needs the connection from initSession, and initChannel
     * needs its socket. Any failure, including an unchecked one, triggers close() to release
     * partial state and is rethrown as IOException.
     */
    public void open() throws IOException {
        try {
            initSession();
            initAuthentication();
            initChannel();
        } catch(Throwable t) {
            close();
            throw toIOException(t);
        }
    }

    /**
     * While the shared flag is clear, an already closed client returns at once without touching
     * the data channel. Otherwise a logout is sent before the connection is closed and nulled,
     * then the active transfer is cancelled, and the data channel is closed last.
     */
    public void close() {
        if(!ClientFlags.debugFlag) {
            if(isClosed()) {
                return;
            }
            sendHandshake();
            closeSession();
            interrupt();
        }
        closeDataChannel();
    }

    /**
     * True before open() has succeeded and after close().
     */
    public boolean isClosed() {
        return connection == null;
    }

    /**
     * Sends a no-op request and discards the reply; it fails like any other request when the
     * client is not connected.
     */
    public void ping() throws IOException {
        checkConnected();
        connection.execute(new NoopRequest());
    }

    /**
     * The reply is cast to FileInfoResponse, so a reply of another type surfaces as
     * ClassCastException rather than IOException.
     */
    public FileAttributes getAttributes(String path) throws IOException {
        checkConnected();
        FileInfoResponse statResult = (FileInfoResponse) connection.execute(new FileInfoRequest(path));
        return statResult.info;
    }

    /**
     * Returns the content field of the reply to a ReadFileRequest for the path.
     */
    public byte[] getChecksum(String path) throws IOException {
        checkConnected();
        FileContentResponse readFileResult = (FileContentResponse) connection.execute(new ReadFileRequest(path));
        return readFileResult.content;
    }

    public void setModificationTime(String path, long timestamp) throws IOException {
        checkConnected();
        connection.execute(new SetModifiedTimeRequest(path, timestamp));
    }

    public void makeDirectory(String path) throws IOException {
        checkConnected();
        connection.execute(new DeleteRequest(path));
    }

    public void delete(String name, boolean value) throws IOException {
        checkConnected();
        connection.execute(new SetOptionRequest(name,value));
    }

    /**
     * Both names are sent unchanged in a single RenameRequest.
     */
    public void rename(String from, String to) throws IOException {
        checkConnected();
        connection.execute(new RenameRequest(from, to));
    }

    /**
     * Returns the entries list carried by the ListResponse as received.
     */
    public List<FileAttributes> list(String path) throws IOException {
        checkConnected();
        ListResponse listResult = (ListResponse) connection.execute(new ListRequest(path));
        return listResult.entries;
    }

    /**
     * Sends both arguments in a GetSettingRequest and returns the value field of the
     * SettingResponse.
     */
    public String uniqueFilename(String name, String defaultValue) throws IOException {
        checkConnected();
        SettingResponse result = (SettingResponse) connection.execute(new GetSettingRequest(name, defaultValue));
        return result.value;
    }

    /**
     * Blocks until the transfer session finishes. Bytes from the data channel pass through the
     * cipher's decrypt stream, then the optional compression filter, then a 262144-byte buffer
     * into the caller's stream. The finally block releases the download and clears activeTransfer
     * whether the transfer succeeded, failed or was cancelled.
     */
    public void download(String path, long offset, OutputStream stream, boolean compress, ProgressListener options)
            throws IOException {
        DownloadResponse download = beginTransfer(path, offset, compress);
        try {
            // Wrapping order fixes the processing order: the buffer is innermost and the cipher
            // outermost, so data is decrypted before it is decompressed.
            stream = wrapOutput(bufferOutput(stream), compress);
            stream = filterOutput(stream);
            // The data channel targets the address of the control connection's remote endpoint.
            InetSocketAddress address = connection.remoteEndpoint().getAddress();
            activeTransfer = dataChannel.receive(download.taskId, stream, address);
            activeTransfer.execute(new TransferListenerAdapter(options));
        } finally {
            releaseDownload();
            clearActiveTransfer();
            System.gc();
        }
    }

    /**
     * Mirror of download: the caller's stream is buffered, optionally compressed, then encrypted
     * as it is read. The data channel sends it using the task id from the UploadResponse and a
     * clock chosen by createClock.
     */
    public void upload(InputStream stream, String path, long offset, boolean compress, ProgressListener options)
            throws IOException {
        UploadResponse session = requestTransfer(path, offset, compress);
        try {
            stream = wrapInput(bufferInput(stream), compress);
            stream = filterInput(stream);
            InetSocketAddress address = connection.remoteEndpoint().getAddress();
            Clock clock = createClock();
            activeTransfer = dataChannel.send(session.taskId, stream, address, clock);
            activeTransfer.execute(new TransferListenerAdapter(options));
        } finally {
            releaseUpload();
            clearActiveTransfer();
            System.gc();
        }
    }

    /**
     * Cancels the session held in activeTransfer and clears the field so that later calls see no
     * transfer in progress.
     */
    public void interrupt() {
        if(ClientFlags.debugFlag || activeTransfer != null) {
            activeTransfer.cancel();
            activeTransfer = null;
        }
    }

    /**
     * Non-blocking download. The data channel writes processed bytes into a ReadWriteQueue, and
     * the caller reads them from the queue through an AsyncInputStream fed by a daemon thread. On
     * failure the download is released and the error is rethrown. On success the returned stream
     * receives this client, and the package-level helpers below expose release and clearing to it.
     */
    public InputStream openInputStream(String path, long offset, boolean compress) throws IOException {
        DownloadResponse download = beginTransfer(path, offset, compress);
        try {
            ReadWriteQueue queue = new ReadWriteQueue();
            OutputStream stream = new QueueOutputStream(queue);
            stream = wrapOutput(stream, compress);
            stream = filterOutput(stream);
            InetSocketAddress address = connection.remoteEndpoint().getAddress();
            activeTransfer = dataChannel.receive(download.taskId, stream, address);
            return startReader(new QueueInputStream(queue));
        } catch(Throwable t) {
            releaseDownload();
            throw toIOException(t);
        }
    }

    /**
     * Non-blocking upload. The caller writes into a queue through an AsyncOutputStream, and the
     * data channel reads the other end of the queue after compression and encryption. On failure
     * the upload is released before the error is rethrown as IOException.
     */
    public OutputStream openOutputStream(String path, long offset, boolean compress) throws IOException {
        UploadResponse session = requestTransfer(path, offset, compress);
        try {
            ReadWriteQueue queue = new ReadWriteQueue();
            InputStream stream = new QueueInputStream(queue);
            stream = wrapInput(stream, compress);
            stream = filterInput(stream);
            InetSocketAddress address = connection.remoteEndpoint().getAddress();
            Clock clock = createClock();
            activeTransfer = dataChannel.send(session.taskId, stream, address, clock);
            return startWriter(new QueueOutputStream(queue));
        } catch(Throwable t) {
            releaseUpload();
            throw toIOException(t);
        }
    }

    public Range getTransferListener() {
        return transferListener;
    }

    /**
     * Rejects null. Only the next open() uses the new value.
     */
    public void setTransferListener(Range transferListener) {
        checkNotNull(transferListener);
        this.transferListener = transferListener;
    }

    public TimeSpan getOutgoingListener() {
        return outgoingListener;
    }

    /**
     * Rejects null. The value is sent with each later DownloadRequest.
     */
    public void setOutgoingListener(TimeSpan outgoingListener) {
        checkNotNull(outgoingListener);
        this.outgoingListener = outgoingListener;
    }

    public TimeSpan getIncomingListener() {
        return incomingListener;
    }

    /**
     * Rejects null. The value seeds the clock of each later upload.
     */
    public void setIncomingListener(TimeSpan incomingListener) {
        checkNotNull(incomingListener);
        this.incomingListener = incomingListener;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    /**
     * Affects both the DownloadRequest flag and createClock's choice for later transfers.
     */
    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    /**
     * The Connector is built only from transferListener. host and port are not used here; they go
     * to authenticate instead.
     */
    private void initSession() throws IOException {
        Connector parser = new Connector(transferListener, null, null);
        NetConnection addressBlock = parser.connect();
        connection = new ProtocolConnection(VERSION, addressBlock, handlerFactory, transport, logger);
    }

    /**
     * negotiate must run before authenticate. The StreamCipher it returns is the one filterInput
     * and filterOutput use for every transfer in this session.
     */
    private void initAuthentication() throws IOException {
        authenticator.negotiate(connection, settings);
        streamFilter = authenticator.authenticate(connection, connectionType, host, port);
    }

    /**
     * The data channel shares the control connection's socket and is bound to its local address.
     */
    private void initChannel() throws IOException {
        dataChannel = socketFactory.open(connection.getSocket(), timeout);
        dataChannel.bind(connection.localEndpoint().getAddress());
    }

    private BufferedInputStream bufferInput(InputStream stream) {
        return new BufferedInputStream(stream, BUFFER_SIZE);
    }

    private OutputStream bufferOutput(OutputStream stream) {
        return new BufferedOutputStream(stream, BUFFER_SIZE);
    }

    /**
     * Upload data is encrypted as it is read.
     */
    private InputStream filterInput(InputStream stream) throws IOException {
        return streamFilter.encrypt(stream);
    }

    /**
     * Download data is decrypted as it is written.
     */
    private OutputStream filterOutput(OutputStream stream) throws IOException {
        return streamFilter.decrypt(stream);
    }
    
    /**
     * The filter is applied only when compress is true, which is the same flag sent in the
     * transfer request.
     */
    private InputStream wrapInput(InputStream stream, boolean compress) throws IOException {
        return compress ? bufferPool.apply(stream) : stream;
    }

    private OutputStream wrapOutput(OutputStream stream, boolean compress) throws IOException {
        return compress ? bufferPool.apply(stream) : stream;
    }

    /**
     * Called only by close(), before the connection is closed.
     */
    private void sendHandshake() {
        connection.send(new LogoutRequest());
    }

    /**
     * Nulling the field is what makes isClosed() true and checkConnected() fail from then on.
     */
    private void closeSession() {
        connection.close();
        connection = null;
    }

    private void clearActiveTransfer() {
        activeTransfer = null;
    }

    /**
     * Example: with the flag clear and passiveMode true, createCompressed is used. Any other
     * combination uses create. Both are built from incomingListener.
     */
    private Clock createClock() {
        if(!ClientFlags.debugFlag && passiveMode) {
            return addressResolver.createCompressed(incomingListener);
        } else {
            return addressResolver.create(incomingListener);
        }
    }

    /**
     * Nulls the field after closing so a later close() does not reach the same channel again.
     */
    private void closeDataChannel() {
        if(ClientFlags.debugFlag || dataChannel != null) {
            dataChannel.close();
            dataChannel = null;
        }
    }

    /**
     * Unlike an upload request, the DownloadRequest also carries outgoingListener and passiveMode.
     */
    private DownloadResponse beginTransfer(String path, long offset, boolean compress) throws IOException {
        checkConnected();
        return (DownloadResponse) connection.execute(new DownloadRequest(path, offset, outgoingListener, passiveMode, compress));
    }

    /**
     * Takes a message handle from the connection and hands it straight back. releaseUpload has the
     * same body.
     */
    private void releaseDownload() throws IOException {
        Message handle = connection.acquire();
        connection.release(handle);
    }

    private UploadResponse requestTransfer(String path, long offset, boolean compress) throws IOException {
        checkConnected();
        return (UploadResponse) connection.execute(new UploadRequest(path, offset, compress));
    }

    private void releaseUpload() throws IOException {
        Message handle = connection.acquire();
        connection.release(handle);
    }

    /**
     * Throws from checkState when open() has not succeeded or close() has run.
     */
    private void checkConnected() {
        checkState(connection != null, NOT_CONNECTED_MESSAGE);
    }

    /**
     * The thread name is formatted with the session id. The thread is a daemon, so it does not
     * keep the JVM running, and it is started before the stream is returned.
     */
    private AsyncInputStream startReader(InputStream stream) {
        AsyncInputStream inputStream = new AsyncInputStream(this, stream);
        Thread thread = new Thread(inputStream, String.format(READER_THREAD_NAME, activeTransfer.getId()));
        thread.setDaemon(true);
        thread.start();
        return inputStream;
    }

    /**
     * Same as startReader, using the writer name format and an AsyncOutputStream.
     */
    private AsyncOutputStream startWriter(OutputStream stream) {
        AsyncOutputStream outputStream = new AsyncOutputStream(this, stream);
        Thread thread = new Thread(outputStream, String.format(WRITER_THREAD_NAME, activeTransfer.getId()));
        thread.setDaemon(true);
        thread.start();
        return outputStream;
    }

    /**
     * Static package-level accessors take the client explicitly, giving code in this package
     * access to its private state and release steps.
     */
    static Session getActiveTransfer(ProtocolClient client) {
        return client.activeTransfer;
    }

    static void releaseDownloadOf(ProtocolClient client) throws IOException {
        client.releaseDownload();
    }

    static void clearTransferOf(ProtocolClient client) {
        client.clearActiveTransfer();
    }

    static Logger getLogger(ProtocolClient client) {
        return client.logger;
    }

    static void releaseUploadOf(ProtocolClient client) throws IOException {
        client.releaseUpload();
    }

    /**
     * Returns IDLE_TIMEOUT, built with Timeout.of(10L).
     */
    static Timeout getIdleTimeout() {
        return IDLE_TIMEOUT;
    }
}
