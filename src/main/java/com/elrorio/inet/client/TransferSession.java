/*
 * Manages one authenticated file-transfer session: open connects through the proxy range, wraps
 * the connection in a ProtocolConnection, runs the handshake to get a StreamCipher, and opens a
 * DataChannel. Remote commands each send one request over that connection and cast the reply to
 * the type the command expects. Transfers first ask the server for a task id, then build a stream
 * chain (buffer, optional binary filter, cipher) and hand it to the data channel, which returns a
 * Session kept in activeTransfer. A null transport marks the session as closed. activeTransfer is
 * volatile so that interrupt and the package-level static helpers can read it from other threads.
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
import com.elrorio.inet.client.protocol.message.AbortRequest;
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
import com.elrorio.inet.client.protocol.message.Request;
import com.elrorio.inet.client.protocol.message.SetModifiedTimeRequest;
import com.elrorio.inet.client.protocol.message.SetOptionRequest;
import com.elrorio.inet.client.protocol.message.SettingResponse;
import com.elrorio.inet.client.protocol.message.StatusRequest;
import com.elrorio.inet.client.protocol.message.StatusResponse;
import com.elrorio.inet.client.protocol.message.TaskStatus;
import com.elrorio.inet.client.protocol.message.UploadRequest;
import com.elrorio.inet.client.protocol.message.UploadResponse;
import com.elrorio.inet.client.protocol.messages.FileAttributes;
import com.elrorio.inet.fetch.Clock;
import com.elrorio.inet.fetch.Session;
import com.elrorio.util.IoUtils;
import com.elrorio.util.Preconditions;
import com.elrorio.util.TimeSpan;
import com.elrorio.util.Timeout;
import com.elrorio.util.io.DefaultStreamFilter;
import com.elrorio.util.io.QueueInputStream;
import com.elrorio.util.io.QueueOutputStream;
import com.elrorio.io.crypto.ReadWriteQueue;
import com.elrorio.io.crypto.StreamCipher;
import com.elrorio.util.io.StreamFilter;
import com.elrorio.io.crypto.StreamLoader;
import com.elrorio.net.cidr.Range;
import com.elrorio.util.net.connect.Connector;
import com.elrorio.util.net.socket.NetConnection;
import com.elrorio.util.net.protection.ConnectionProtector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransferSession implements SessionContract {

  /**
   * Passed to every ProtocolConnection built in connectSocket.
   */
  public static final int protocolVersion = 3;
  /**
   * Shared defaults that create fills in for the constructor parameters it does not take.
   */
  public static final StreamLoader<Message> optionsFactory = Codecs.create(new MessageSerializer());
  public static final LoginSettings defaultHandler = new DefaultLoginSettings();
  public static final FlowControlFactory defaultEncoder = new DefaultFlowControlFactory();
  public static final ChannelFactory defaultFilter = ChannelFactories.standard();
  public static final StreamFilter defaultClock = new DefaultStreamFilter();

  /**
   * create passes this 30-second value as keepAliveTimeout, which initChannel hands to the channel
   * factory.
   */
  private static final Timeout connectTimeout = Timeout.seconds(30L);

  /**
   * 256 * 1024 = 262144 bytes, the buffer size for the caller-side buffered streams in download
   * and upload.
   */
  private static final int BUFFER_SIZE = 256 * 1024;
  private static final String readerThreadName = "";
  private static final String writerThreadName = "";
  /**
   * Ten milliseconds; exposed to package code only through getIdleTimeout.
   */
  private static final Timeout idleTimeout = Timeout.millis(10L);

  private final StreamLoader<Message> options;
  private final Handshake connectionFactory;
  private final Credentials eventHandler;
  private final ConnectionProtector streamWrapper;
  private final LoginSettings settings;
  private final String host;
  private final int port;
  private final ChannelFactory hashProvider;
  private final Timeout keepAliveTimeout;
  private final FlowControlFactory keyExchange;
  private final StreamFilter clockSource;
  private final Logger log;

  /**
   * inputLimiter goes into each DownloadRequest, and outputLimiter goes to the Clock built for
   * uploads; neither setter accepts null.
   */
  private TimeSpan inputLimiter;
  private TimeSpan outputLimiter;
  private boolean compressed;
  private Range proxy;

  /**
   * Set in connectSocket and cleared in disconnectTransport; isClosed and checkConnected both test
   * it for null.
   */
  private ProtocolConnection transport;
  private DataChannel channel;
  /**
   * Assigned by login and used by every transfer to wrap the data stream, so transfers need a
   * completed open.
   */
  private StreamCipher streamCodec;
  /**
   * Written by the transfer methods and cleared by releaseTransfer; interrupt reads it once into a
   * local so that a concurrent clear cannot change it between the check and the cancel.
   */
  private volatile Session activeTransfer;

  /**
   * Global and mutable; read by the constructor, close, interrupt, closeChannel,
   * createTransferProtocol and logWarning, and each of them changes its branch on it.
   */
  public static boolean debugFlag;

  private static final String[] messages = new String[]{"", "", ""};

  /**
   * Fills every collaborator the caller does not supply from the static defaults, and uses
   * connectTimeout (30 s) as the keep-alive timeout.
   */
  public static TransferSession create(Handshake connectionFactory, Credentials eventHandler, ConnectionProtector streamWrapper, String host, int port, Logger log, TimeSpan input, TimeSpan out, boolean compressed, Range proxy) {
    return new TransferSession(optionsFactory, connectionFactory, eventHandler, streamWrapper, defaultHandler, host, port, defaultFilter, connectTimeout, defaultEncoder, defaultClock, log, input, out, compressed, proxy);
  }

  /**
   * Every reference argument is checked for non-null before it is stored; compressed and port are
   * stored as given.
   */
  public TransferSession(StreamLoader<Message> options, Handshake connectionFactory, Credentials eventHandler, ConnectionProtector streamWrapper, LoginSettings settings, String host, int port, ChannelFactory hashProvider, Timeout keepAliveTimeout, FlowControlFactory keyExchange, StreamFilter clockSource, Logger log, TimeSpan input, TimeSpan out, boolean compressed, Range proxy) {
    boolean debug = debugFlag;
    Preconditions.checkNotNull(options);
    this.options = options;
    Preconditions.checkNotNull(connectionFactory);
    this.connectionFactory = connectionFactory;
    Preconditions.checkNotNull(eventHandler);
    this.eventHandler = eventHandler;
    Preconditions.checkNotNull(streamWrapper);
    this.streamWrapper = streamWrapper;
    Preconditions.checkNotNull(settings);
    this.settings = settings;
    Preconditions.checkNotNull(host);
    this.host = host;
    Preconditions.checkNotNull(port);
    this.port = port;
    Preconditions.checkNotNull(hashProvider);
    this.hashProvider = hashProvider;
    Preconditions.checkNotNull(keepAliveTimeout);
    this.keepAliveTimeout = keepAliveTimeout;
    Preconditions.checkNotNull(keyExchange);
    this.keyExchange = keyExchange;
    Preconditions.checkNotNull(clockSource);
    this.clockSource = clockSource;
    Preconditions.checkNotNull(log);
    this.log = log;
    Preconditions.checkNotNull(input);
    this.inputLimiter = input;
    Preconditions.checkNotNull(out);
    this.outputLimiter = out;
    this.compressed = compressed;
    Preconditions.checkNotNull(proxy);
    this.proxy = proxy;
    // a set flag here flips the message layer's flag
    if (debug) {
      Message.debugFlag = !Message.debugFlag;
    }
  }

  //lifecycle and utilities

  public void open() throws IOException {
    // The steps must run in this order: login needs the transport from connectSocket, and
    // initChannel needs the connected socket. Any Throwable first triggers close, so a partly
    // opened session releases what it acquired, and is then rethrown as an IOException.
    try {
      connectSocket();
      login();
      initChannel();
    } catch (Throwable e) {
      close();
      throw IoUtils.toIOException(e);
    }
  }

  public void close() {
    // With debugFlag clear, an already closed session returns at once, so a repeated close does
    // nothing. Otherwise a logout is sent before the transport is closed, and only after that is
    // the active transfer interrupted. With debugFlag set, only the channel is closed.
    if (!debugFlag) {
      if (isClosed()) return;
      logout();
      disconnectTransport();
      interrupt();
    }
    closeChannel();
  }

  public boolean isClosed() {
    return transport == null;
  }

  public void keepAlive() throws IOException {
    // Sends a no-op request so the control connection stays in use; it fails the state check when
    // the session is not open.
    checkConnected();
    transport.execute(new NoopRequest());
  }

  public Range getProxy() {
    return proxy;
  }

  public void setProxy(Range proxy) {
    Preconditions.checkNotNull(proxy);
    this.proxy = proxy;
  }

  public TimeSpan getInputLimiter() {
    return inputLimiter;
  }

  public void setInputLimiter(TimeSpan limiter) {
    Preconditions.checkNotNull(limiter);
    this.inputLimiter = limiter;
  }

  public TimeSpan getOutputLimiter() {
    return outputLimiter;
  }

  public void setOutputLimiter(TimeSpan limiter) {
    Preconditions.checkNotNull(limiter);
    this.outputLimiter = limiter;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  //remote commands

  public FileAttributes getAttributes(String target) throws IOException {
    // The reply is cast to the expected response type; a reply of another type surfaces as a
    // ClassCastException and not as an IOException.
    checkConnected();
    FileInfoResponse response = (FileInfoResponse) transport.execute(new FileInfoRequest(target));
    return response.info;
  }

  public byte[] getChecksum(String target) throws IOException {
    checkConnected();
    // Returns the content bytes of the ReadFileRequest reply for the target.
    FileContentResponse response = (FileContentResponse) transport.execute(new ReadFileRequest(target));
    return response.content;
  }

  public void setModificationTime(String target, long time) throws IOException {
    checkConnected();
    transport.execute(new SetModifiedTimeRequest(target, time));
  }

  public void makeDirectory(String target) throws IOException {
    checkConnected();
    transport.execute(new DeleteRequest(target));
  }

  public void delete(String option, boolean value) throws IOException {
    checkConnected();
    transport.execute(new SetOptionRequest(option, value));
  }

  public void rename(String from, String to) throws IOException {
    checkConnected();
    transport.execute(new RenameRequest(from, to));
  }

  public List<FileAttributes> list(String directory) throws IOException {
    checkConnected();
    ListResponse response = (ListResponse) transport.execute(new ListRequest(directory));
    return response.entries;
  }

  public String uniqueFilename(String name, String defaultValue) throws IOException {
    checkConnected();
    SettingResponse response = (SettingResponse) transport.execute(new GetSettingRequest(name, defaultValue));
    return response.value;
  }

  //data transfer

  public void download(String target, long offset, OutputStream output, boolean binary, ProgressListener options) throws IOException {
    // The task id comes from the DownloadRequest reply and ties together the data channel, the
    // status polling and any abort.
    DownloadResponse request = prepareDownload(target, offset, binary);
    try {
      // Incoming data passes through the cipher wrapper first, then the optional binary filter,
      // then a 256 KiB buffer, and finally reaches the caller's stream.
      OutputStream bufferedOutput = bufferOutput(output);
      OutputStream wrappedOutput = wrapOutput(bufferedOutput, binary);
      OutputStream encodedOutput = encodeOutput(wrappedOutput);
      // The data endpoint is the remote address of the control connection itself.
      InetSocketAddress dataEndpoint = transport.remoteEndpoint().getAddress();
      activeTransfer = channel.receive(request.taskId, encodedOutput, dataEndpoint);
      activeTransfer.execute(new TransferListenerAdapter(options));
      // Runs after the data transfer has executed, so the server's final status decides whether
      // the call succeeds.
      awaitStatus(request.taskId);
    } finally {
      // Clears activeTransfer whether the transfer succeeded or threw, so a later interrupt finds
      // no stale session.
      releaseTransfer();
    }
  }

  /**
   * Mirrors download in reverse: it reads the caller's input through a buffer, then the optional
   * filter, then the cipher, and sends the result on the data channel paced by a Clock built from
   * outputLimiter.
   */
  public void upload(InputStream input, String target, long offset, boolean binary, ProgressListener options) throws IOException {
    UploadResponse response = prepareUpload(target, offset, binary);
    try {
      InputStream bufferedInput = bufferInput(input);
      InputStream wrappedInput = wrapInput(bufferedInput, binary);
      InputStream encodedInput = decodeInput(wrappedInput);
      InetSocketAddress dataEndpoint = transport.remoteEndpoint().getAddress();
      // Chooses the compressed or the plain flow control according to the compressed flag at the
      // time of the call.
      Clock clock = createTransferProtocol();
      activeTransfer = channel.send(response.taskId, encodedInput, dataEndpoint, clock);
      activeTransfer.execute(new TransferListenerAdapter(options));
      awaitStatus(response.taskId);
    } finally {
      releaseTransfer();
    }
  }

  /**
   * Cancels the local transfer first and then asks the server to abort the same task id; a failure
   * of the abort request is logged by sendCommand and not thrown.
   */
  public void interrupt() {
    Session currentTransfer = activeTransfer;
    if (!debugFlag && currentTransfer == null) return;
    currentTransfer.cancel();
    sendCommand(new AbortRequest(currentTransfer.getId()));
  }

  public InputStream openInputStream(String target, long offset, boolean binary) throws IOException {
    DownloadResponse request = prepareDownload(target, offset, binary);
    try {
      // The queue joins the two sides: the data channel writes into it through QueueOutputStream,
      // and the caller reads from it through QueueInputStream.
      ReadWriteQueue buffer = new ReadWriteQueue();
      OutputStream bufferedOutput = new QueueOutputStream(buffer);
      OutputStream wrappedOutput = wrapOutput(bufferedOutput, binary);
      OutputStream encodedOutput = encodeOutput(wrappedOutput);
      InetSocketAddress dataEndpoint = transport.remoteEndpoint().getAddress();
      activeTransfer = channel.receive(request.taskId, encodedOutput, dataEndpoint);
      InputStream bufferedInput = new QueueInputStream(buffer);
      // Unlike download, this neither runs the transfer nor polls its status, and it does not
      // clear activeTransfer. The returned stream is also run on its own thread and can reach this
      // session's state through the package-level helpers.
      return startReader(bufferedInput);
    } catch (Throwable e) {
      throw IoUtils.toIOException(e);
    }
  }

  public OutputStream openOutputStream(String target, long offset, boolean binary) throws IOException {
    UploadResponse request = prepareUpload(target, offset, binary);
    try {
      ReadWriteQueue buffer = new ReadWriteQueue();
      // The caller's writes go into the queue, and the data channel reads them back through the
      // filter and cipher chain.
      InputStream bufferedInput = new QueueInputStream(buffer);
      InputStream wrappedInput = wrapInput(bufferedInput, binary);
      InputStream encodedInput = decodeInput(wrappedInput);
      InetSocketAddress dataEndpoint = transport.remoteEndpoint().getAddress();
      Clock clock = createTransferProtocol();
      activeTransfer = channel.send(request.taskId, encodedInput, dataEndpoint, clock);
      OutputStream bufferedOutput = new QueueOutputStream(buffer);
      return startWriter(bufferedOutput);
    } catch (Throwable e) {
      throw IoUtils.toIOException(e);
    }
  }

  //helpers

  private void connectSocket() throws IOException {
    // The Connector is built from the proxy range only, with its other two arguments null.
    NetConnection factory = new Connector(proxy, null, null).connect();
    transport = new ProtocolConnection(protocolVersion, factory, options, streamWrapper, log);
  }

  private void login() throws IOException {
    connectionFactory.negotiate(transport, eventHandler);
    // negotiate runs before authenticate on the same transport, and authenticate yields the cipher
    // used by all later transfers.
    streamCodec = connectionFactory.authenticate(transport, settings, host, port);
  }

  private void initChannel() throws IOException {
    // The channel is opened over the control connection's socket and then bound to its local
    // address.
    channel = hashProvider.open(transport.getSocket(), keepAliveTimeout);
    channel.bind(transport.localEndpoint().getAddress());
  }

  private BufferedInputStream bufferInput(InputStream input) {
    return new BufferedInputStream(input, BUFFER_SIZE);
  }

  private OutputStream bufferOutput(OutputStream output) {
    return new BufferedOutputStream(output, BUFFER_SIZE);
  }

  private InputStream decodeInput(InputStream input) throws IOException {
    return streamCodec.encrypt(input);
  }

  private OutputStream encodeOutput(OutputStream output) throws IOException {
    return streamCodec.decrypt(output);
  }

  private InputStream wrapInput(InputStream input, boolean binary) throws IOException {
    return binary ? clockSource.apply(input) : input;
  }

  private OutputStream wrapOutput(OutputStream output, boolean binary) throws IOException {
    return binary ? clockSource.apply(output) : output;
  }

  private void logout() {
    transport.send(new LogoutRequest());
  }

  private void sendCommand(Request command) {
    try {
      transport.execute(command);
    } catch (Throwable e) {
      logWarning(messages[1], e);
    }
  }

  private void disconnectTransport() {
    transport.close();
    transport = null;
  }

  private void releaseTransfer() {
    activeTransfer = null;
    System.gc();
  }

  private Clock createTransferProtocol() {
    // With debugFlag clear and compression on, the compressed variant is used; in every other case
    // the plain one is.
    if (!debugFlag && compressed) return keyExchange.createCompressed(outputLimiter);
    return keyExchange.create(outputLimiter);
  }

  private void closeChannel() {
    if (!debugFlag && channel == null) return;
    channel.close();
    channel = null;
  }

  private DownloadResponse prepareDownload(String target, long offset, boolean binary) throws IOException {
    checkConnected();
    // Downloads carry the input limiter and the compression flag to the server, while uploads send
    // only the target, offset and binary flag.
    return (DownloadResponse) transport.execute(new DownloadRequest(target, offset, inputLimiter, compressed, binary));
  }

  // polls the task until it leaves the in-progress state
  private void awaitStatus(int taskId) throws IOException {
    // Each pass sends a new StatusRequest with no pause between them. IN_PROGRESS loops again,
    // FAILED throws, and any other status ends the wait normally; for example, the replies
    // IN_PROGRESS, IN_PROGRESS, then a third status other than FAILED take three requests and then
    // return.
    while (true) {
      StatusResponse response = (StatusResponse) transport.execute(new StatusRequest(taskId));
      TaskStatus status = response.status;
      if (status == TaskStatus.IN_PROGRESS) continue;
      if (status == TaskStatus.FAILED) throw new IOException(messages[0]);
      return;
    }
  }

  private UploadResponse prepareUpload(String target, long offset, boolean binary) throws IOException {
    checkConnected();
    return (UploadResponse) transport.execute(new UploadRequest(target, offset, binary));
  }

  private void checkConnected() {
    // Fails the state check whenever transport is null, meaning before open has connected or after
    // close.
    Preconditions.checkState(transport != null, messages[2]);
  }

  private ErrorCheckingInputStream startReader(InputStream internalStream) {
    ErrorCheckingInputStream reader = new ErrorCheckingInputStream(this, internalStream);
    // The thread is a daemon, so an unfinished reader does not keep the JVM alive; the thread name
    // is formatted with the active transfer's id, so activeTransfer must already be set.
    Thread t = new Thread(reader, String.format(readerThreadName, activeTransfer.getId()));
    t.setDaemon(true);
    t.start();
    return reader;
  }

  private ErrorCheckingOutputStream startWriter(OutputStream internalStream) {
    ErrorCheckingOutputStream writer = new ErrorCheckingOutputStream(this, internalStream);
    Thread t = new Thread(writer, String.format(writerThreadName, activeTransfer.getId()));
    t.setDaemon(true);
    t.start();
    return writer;
  }

  private void logWarning(String message, Throwable e) {
    // Logs when debugFlag is set, even if the logger would drop WARNING records.
    if (debugFlag || log.isLoggable(Level.WARNING)) log.log(Level.WARNING, message, e);
  }

  // package-level access to session state

  static Session getActiveTransfer(TransferSession session) {
    // Static package-level accessors that give package classes this session's transfer, logger and
    // release step without widening the private fields.
    return session.activeTransfer;
  }

  static void releaseFrom(TransferSession session) {
    session.releaseTransfer();
  }

  static Logger getLogger(TransferSession session) {
    return session.log;
  }

  /**
   * Returns the shared ten-millisecond timeout.
   */
  static Timeout getIdleTimeout() {
    return idleTimeout;
  }
}
