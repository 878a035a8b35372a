package com.elrorio.inet.client;

import com.elrorio.inet.client.protocol.AuthenticationSettings;
import com.elrorio.inet.client.protocol.Authenticator;
import com.elrorio.inet.client.protocol.ConnectionType;
import com.elrorio.inet.client.protocol.DefaultConnectionType;
import com.elrorio.inet.client.protocol.ProtocolConnection;
import com.elrorio.inet.client.protocol.codec.OptionsLoader;
import com.elrorio.inet.client.protocol.codec.OptionsSource;
import com.elrorio.inet.client.protocol.messages.DeleteCommand;
import com.elrorio.inet.client.protocol.messages.DownloadCommand;
import com.elrorio.inet.client.protocol.messages.DownloadResult;
import com.elrorio.inet.client.protocol.messages.FileInfo;
import com.elrorio.inet.client.protocol.messages.GetSettingCommand;
import com.elrorio.inet.client.protocol.messages.GetSettingResult;
import com.elrorio.inet.client.protocol.messages.ListCommand;
import com.elrorio.inet.client.protocol.messages.ListResult;
import com.elrorio.inet.client.protocol.messages.Message;
import com.elrorio.inet.client.protocol.messages.NoopCommand;
import com.elrorio.inet.client.protocol.messages.OpenTransferCommand;
import com.elrorio.inet.client.protocol.messages.OpenTransferResult;
import com.elrorio.inet.client.protocol.messages.QuitCommand;
import com.elrorio.inet.client.protocol.messages.ReadFileCommand;
import com.elrorio.inet.client.protocol.messages.ReadFileResult;
import com.elrorio.inet.client.protocol.messages.RenameCommand;
import com.elrorio.inet.client.protocol.messages.SetOptionCommand;
import com.elrorio.inet.client.protocol.messages.SetTimestampCommand;
import com.elrorio.inet.client.protocol.messages.StatCommand;
import com.elrorio.inet.client.protocol.messages.StatResult;
import com.elrorio.inet.client.protocol.transfer.AddressResolver;
import com.elrorio.inet.client.protocol.transfer.DataChannel;
import com.elrorio.inet.client.protocol.transfer.DataChannelFactory;
import com.elrorio.inet.client.protocol.transfer.DefaultAddressResolver;
import com.elrorio.inet.client.protocol.transfer.SocketFactories;
import com.elrorio.inet.fetch.Clock;
import com.elrorio.inet.fetch.Session;
import com.elrorio.util.TimeSpan;
import com.elrorio.util.Timeout;
import com.elrorio.util.io.ChannelFactory;
import com.elrorio.util.io.DefaultChannelFactory;
import com.elrorio.util.io.QueueInputStream;
import com.elrorio.util.io.QueueOutputStream;
import com.elrorio.io.crypto.ReadWriteQueue;
import com.elrorio.io.crypto.StreamCipher;
import com.elrorio.io.crypto.StreamLoader;
import com.elrorio.util.net.ConnectionSettings;
import com.elrorio.util.net.channel.Compressor;
import com.elrorio.util.net.channel.Connection;
import com.elrorio.util.net.connect.AddressRangeParser;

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

public class ProtocolClient implements SessionContract {

    private static final String NOT_CONNECTED_MESSAGE = "".intern();

    public static final int VERSION = 2;

    public static final StreamLoader<Message> DEFAULT_PROCESSORS = OptionsLoader.create(new OptionsSource());

    public static final ConnectionType DEFAULT_PROFILE = new DefaultConnectionType();

    public static final AddressResolver DEFAULT_ADDRESS_RESOLVER = new DefaultAddressResolver();

    public static final DataChannelFactory DEFAULT_SOCKET_FACTORY = SocketFactories.defaultSocketFactory();

    public static final ChannelFactory DEFAULT_CHANNEL_FACTORY = new DefaultChannelFactory();

    private static final String READER_THREAD_NAME = "".intern();
    private static final String WRITER_THREAD_NAME = "".intern();

    private static final Timeout CONNECT_TIMEOUT = Timeout.ofSeconds(30L);

    private static final Timeout IDLE_TIMEOUT = Timeout.of(10L);

    private static final int BUFFER_SIZE = 256 * 1024;

    private final StreamLoader<Message> handlerFactory;
    private final Authenticator authenticator;
    private final AuthenticationSettings settings;
    private final Compressor transport;
    private final ConnectionType connectionType;
    private final String host;
    private final int port;
    private final DataChannelFactory socketFactory;
    private final Timeout timeout;
    private final AddressResolver addressResolver;
    private final ChannelFactory bufferPool;
    private final Logger logger;

    private TimeSpan outgoingListener;
    private TimeSpan incomingListener;
    private boolean passiveMode;

    private ConnectionSettings transferListener;

    private ProtocolConnection connection;
    private DataChannel dataChannel;
    private StreamCipher streamFilter;
    private Session activeTransfer;

    public static ProtocolClient create(Authenticator authenticator, AuthenticationSettings settings,
                                        Compressor transport, String host, int port, Logger logger,
                                        TimeSpan outgoingListener, TimeSpan incomingListener,
                                        boolean passiveMode, ConnectionSettings transferListener) {
        return new ProtocolClient(DEFAULT_PROCESSORS, authenticator, settings, transport, DEFAULT_PROFILE, host, port, DEFAULT_SOCKET_FACTORY,
            CONNECT_TIMEOUT, DEFAULT_ADDRESS_RESOLVER, DEFAULT_CHANNEL_FACTORY, logger, outgoingListener, incomingListener, passiveMode, transferListener);
    }

    public ProtocolClient(StreamLoader<Message> handlerFactory, Authenticator authenticator, AuthenticationSettings settings,
                          Compressor transport, ConnectionType connectionType, String host, int port, DataChannelFactory socketFactory,
                          Timeout timeout, AddressResolver addressResolver, ChannelFactory bufferPool, Logger logger,
                          TimeSpan outgoingListener, TimeSpan incomingListener, boolean passiveMode, ConnectionSettings transferListener) {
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
        checkNotNull((Object) host);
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
        if(Message.verbose) {
            ClientFlags.debugFlag = !debug;
        }
    }

    public void connect() throws IOException {
        try {
            initSession();
            initAuthentication();
            initChannel();
        } catch(Throwable t) {
            disconnect();
            throw toIOException(t);
        }
    }

    public void disconnect() {
        if(!ClientFlags.debugFlag) {
            if(isDisconnected()) {
                return;
            }
            sendHandshake();
            closeSession();
            closeActiveTransfer();
        }
        closeDataChannel();
    }

    public boolean isDisconnected() {
        return connection == null;
    }

    public void ping() throws IOException {
        checkConnected();
        connection.execute(new NoopCommand());
    }

    public FileInfo getFileInfo(String path) throws IOException {
        checkConnected();
        StatResult statResult = (StatResult) connection.execute(new StatCommand(path));
        return statResult.info;
    }

    public byte[] readFileBytes(String path) throws IOException {
        checkConnected();
        ReadFileResult readFileResult = (ReadFileResult) connection.execute(new ReadFileCommand(path));
        return readFileResult.data;
    }

    public void setTimestamp(String path, long timestamp) throws IOException {
        checkConnected();
        connection.execute(new SetTimestampCommand(path, timestamp));
    }

    public void deleteFile(String path) throws IOException {
        checkConnected();
        connection.execute(new DeleteCommand(path));
    }

    public void setOption(String name, boolean value) throws IOException {
        checkConnected();
        connection.execute(new SetOptionCommand(name,value));
    }

    public void rename(String from, String to) throws IOException {
        checkConnected();
        connection.execute(new RenameCommand(from, to));
    }

    public List<FileInfo> listFiles(String path) throws IOException {
        checkConnected();
        ListResult listResult = (ListResult) connection.execute(new ListCommand(path));
        return listResult.files;
    }

    public String getRemoteValue(String name, String defaultValue) throws IOException {
        checkConnected();
        GetSettingResult result = (GetSettingResult) connection.execute(new GetSettingCommand(name, defaultValue));
        return result.value;
    }

    public void downloadStream(String path, long offset, OutputStream stream, boolean compress, TransferOptions options)
            throws IOException {
        DownloadResult download = beginTransfer(path, offset, compress);
        try {
            stream = wrapOutput(bufferOutput(stream), compress);
            stream = filterOutput(stream);
            InetSocketAddress address = connection.getSession().getRemoteAddress();
            activeTransfer = dataChannel.open(download.handle, stream, address);
            activeTransfer.setProgressListener(new OptionsProgressListener(options));
        } finally {
            releaseDownload();
            clearActiveTransfer();
            System.gc();
        }
    }

    public void uploadStream(InputStream stream, String path, long offset, boolean compress, TransferOptions options)
            throws IOException {
        OpenTransferResult session = requestTransfer(path, offset, compress);
        try {
            stream = wrapInput(bufferInput(stream), compress);
            stream = filterInput(stream);
            InetSocketAddress address = connection.getSession().getRemoteAddress();
            Clock clock = createClock();
            activeTransfer = dataChannel.open(session.handle, stream, address, clock);
            activeTransfer.setProgressListener(new OptionsProgressListener(options));
        } finally {
            releaseUpload();
            clearActiveTransfer();
            System.gc();
        }
    }

    public void closeActiveTransfer() {
        if(ClientFlags.debugFlag || activeTransfer != null) {
            activeTransfer.close();
            activeTransfer = null;
        }
    }

    public InputStream openDownload(String path, long offset, boolean compress) throws IOException {
        DownloadResult download = beginTransfer(path, offset, compress);
        try {
            ReadWriteQueue queue = new ReadWriteQueue();
            OutputStream stream = new QueueOutputStream(queue);
            stream = wrapOutput(stream, compress);
            stream = filterOutput(stream);
            InetSocketAddress address = connection.getSession().getRemoteAddress();
            activeTransfer = dataChannel.open(download.handle, stream, address);
            return startReader(new QueueInputStream(queue));
        } catch(Throwable t) {
            releaseDownload();
            throw toIOException(t);
        }
    }

    public OutputStream openUpload(String path, long offset, boolean compress) throws IOException {
        OpenTransferResult session = requestTransfer(path, offset, compress);
        try {
            ReadWriteQueue queue = new ReadWriteQueue();
            InputStream stream = new QueueInputStream(queue);
            stream = wrapInput(stream, compress);
            stream = filterInput(stream);
            InetSocketAddress address = connection.getSession().getRemoteAddress();
            Clock clock = createClock();
            activeTransfer = dataChannel.open(session.handle, stream, address, clock);
            return startWriter(new QueueOutputStream(queue));
        } catch(Throwable t) {
            releaseUpload();
            throw toIOException(t);
        }
    }

    public ConnectionSettings getTransferListener() {
        return transferListener;
    }

    public void setTransferListener(ConnectionSettings transferListener) {
        checkNotNull(transferListener);
        this.transferListener = transferListener;
    }

    public TimeSpan getOutgoingListener() {
        return outgoingListener;
    }

    public void setOutgoingListener(TimeSpan outgoingListener) {
        checkNotNull(outgoingListener);
        this.outgoingListener = outgoingListener;
    }

    public TimeSpan getIncomingListener() {
        return incomingListener;
    }

    public void setIncomingListener(TimeSpan incomingListener) {
        checkNotNull(incomingListener);
        this.incomingListener = incomingListener;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    private void initSession() throws IOException {
        AddressRangeParser parser = new AddressRangeParser(transferListener, null, null);
        Connection addressBlock = parser.parse();
        connection = new ProtocolConnection(VERSION, addressBlock, handlerFactory, transport, logger);
    }

    private void initAuthentication() throws IOException {
        authenticator.authenticate(connection, settings);
        streamFilter = authenticator.createCipher(connection, connectionType, host, port);
    }

    private void initChannel() throws IOException {
        dataChannel = socketFactory.createChannel(connection.getChannel(), timeout);
        dataChannel.setTimeout(connection.getSettings().getTimeout());
    }

    private BufferedInputStream bufferInput(InputStream stream) {
        return new BufferedInputStream(stream, BUFFER_SIZE);
    }

    private OutputStream bufferOutput(OutputStream stream) {
        return new BufferedOutputStream(stream, BUFFER_SIZE);
    }

    private InputStream filterInput(InputStream stream) throws IOException {
        return streamFilter.decodeInput(stream);
    }

    private OutputStream filterOutput(OutputStream stream) throws IOException {
        return streamFilter.encodeOutput(stream);
    }
    
    private InputStream wrapInput(InputStream stream, boolean compress) throws IOException {
        return compress ? bufferPool.wrap(stream) : stream;
    }

    private OutputStream wrapOutput(OutputStream stream, boolean compress) throws IOException {
        return compress ? bufferPool.wrap(stream) : stream;
    }

    private void sendHandshake() {
        connection.send(new QuitCommand());
    }

    private void closeSession() {
        connection.close();
        connection = null;
    }

    private void clearActiveTransfer() {
        activeTransfer = null;
    }

    private Clock createClock() {
        if(!ClientFlags.debugFlag && passiveMode) {
            return addressResolver.createPassiveClock(incomingListener);
        } else {
            return addressResolver.createClock(incomingListener);
        }
    }

    private void closeDataChannel() {
        if(ClientFlags.debugFlag || dataChannel != null) {
            dataChannel.close();
            dataChannel = null;
        }
    }

    private DownloadResult beginTransfer(String path, long offset, boolean compress) throws IOException {
        checkConnected();
        return (DownloadResult) connection.execute(new DownloadCommand(path, offset, outgoingListener, passiveMode, compress));
    }

    private void releaseDownload() throws IOException {
        Message handle = connection.acquire();
        connection.release(handle);
    }

    private OpenTransferResult requestTransfer(String path, long offset, boolean compress) throws IOException {
        checkConnected();
        return (OpenTransferResult) connection.execute(new OpenTransferCommand(path, offset, compress));
    }

    private void releaseUpload() throws IOException {
        Message handle = connection.acquire();
        connection.release(handle);
    }

    private void checkConnected() {
        checkState(connection != null, NOT_CONNECTED_MESSAGE);
    }

    private AsyncInputStream startReader(InputStream stream) {
        AsyncInputStream inputStream = new AsyncInputStream(this, stream);
        Thread thread = new Thread(inputStream, String.format(READER_THREAD_NAME, activeTransfer.getId()));
        thread.setDaemon(true);
        thread.start();
        return inputStream;
    }

    private AsyncOutputStream startWriter(OutputStream stream) {
        AsyncOutputStream outputStream = new AsyncOutputStream(this, stream);
        Thread thread = new Thread(outputStream, String.format(WRITER_THREAD_NAME, activeTransfer.getId()));
        thread.setDaemon(true);
        thread.start();
        return outputStream;
    }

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

    static Timeout getIdleTimeout() {
        return IDLE_TIMEOUT;
    }
}
