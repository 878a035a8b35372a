/*
 * Sends one request over a fresh socket per call and gathers the reply into an FtpResponse. The
 * public entry points take the shared lock, store the request in the request field and hand off to
 * one of four exchange methods. Each of those calls connect, writes a request line ending in
 * strings[0] plus a body, reads one status line with ResponseReader, drains the rest of the stream
 * up to maxBytes, and disconnects in finally. connect and the fire methods read the stored
 * request, so they work only after an entry point has set it; progress events use direction 1 for
 * bytes sent and 0 for bytes received.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Preconditions;
import com.elrorio.util.LicenseChecker;
import com.elrorio.util.ResponseReader;
import com.elrorio.util.IoUtils;
import com.elrorio.inet.core.internal.config.Options;
import com.elrorio.inet.encoding.MimePart;
import com.elrorio.inet.encoding2.SocketConnector;
import com.elrorio.inet.encoding2.UrlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FtpClient implements Serializable {

   protected static final String defaultUsername;

   protected static final byte[] crlf = {13, 10};
   /**
    * As the default maxBytes, this makes every read loop stop only at end of stream.
    */
   protected static final long unlimitedLength = Long.MAX_VALUE;
   /**
    * Default for proxyPort, restored by reset.
    */
   protected static final int defaultProxyPort = 1080;
   protected static final String defaultProxyName;

   /**
    * Starting value for both writeBufferSize and readBufferSize.
    */
   protected static final int bufferSize = 1024;

   /**
    * Passed to SocketConnector and applied as the socket read timeout only when positive; 0 leaves
    * reads without a timeout.
    */
   protected int timeout;
   /**
    * A copy-on-write set, so listeners may be added or removed while events are being dispatched
    * without disturbing the iteration in progress.
    */
   protected transient Set<TransferListener> listeners;
   /**
    * Request of the exchange in progress; connect, upload, executeSimple, executeWithRetry and
    * every fire method read it instead of taking a parameter.
    */
   protected HttpRequest request;
   /**
    * Replaced on every connect together with both streams below, so they are valid only inside one
    * exchange.
    */
   protected transient Socket socket;
   protected transient InputStream inputStream;
   protected transient OutputStream outputStream;
   protected boolean debug;
   protected transient PrintStream log;
   protected int writeBufferSize;
   protected int readBufferSize;
   /**
    * Upper bound on response bytes read after the status line; the check runs before each read, so
    * the total can pass it by less than one buffer.
    */
   protected long maxBytes;
   protected String proxyHost;
   protected int proxyPort;
   protected String proxyUser;
   protected String proxyPassword;
   protected String proxyName;
   /**
    * Serializes exchanges, because they share the request, socket and stream fields.
    */
   protected final Lock lock;
   /**
    * Message texts, a line separator and method names, picked by index across the class.
    */
   private static final String[] strings;

   static {
      // Filled once at class load; every entry goes through decode.
      defaultProxyName = decode("");
      defaultUsername = decode("");
      strings = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")};
   }

   // XOR-decodes an embedded string constant
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         // Each char is XORed with a key chosen by its index modulo 5, so the five keys repeat
         // every five chars and running the same loop again restores the input.
         switch (i % 5) {
            case 0:
               key = 15;
               break;
            case 1:
               key = 29;
               break;
            case 2:
               key = 47;
               break;
            case 3:
               key = 18;
               break;
            default:
               key = 46;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // intern returns the pooled instance, so equal decoded strings share one object.
      return new String(chars).intern();
   }

   public FtpClient() {
      LicenseChecker licenseChecker = new LicenseChecker();
      // The license check runs before any field is set, so an unlicensed constructor call fails
      // with no usable instance.
      if (!licenseChecker.isLicensed())
         throw new RuntimeException(licenseChecker.getErrorMessage());
      listeners = new CopyOnWriteArraySet<TransferListener>();
      log = System.out;
      writeBufferSize = bufferSize;
      readBufferSize = bufferSize;
      maxBytes = unlimitedLength;
      proxyPort = defaultProxyPort;
      proxyName = defaultProxyName;
      lock = new ReentrantLock();
   }

   public int getTimeout() {
      return timeout;
   }

   public void setTimeout(int timeout) {
      // The lower bound 0 is checked by Preconditions with strings[10] as the message.
      Preconditions.checkAtLeast(timeout, 0L, strings[10]);
      this.timeout = timeout;
   }

   public boolean isDebug() {
      return debug;
   }

   public void setDebug(boolean debug) {
      this.debug = debug;
   }

   public PrintStream getLog() {
      return log;
   }

   public void setLog(PrintStream log) {
      // Rejecting null here keeps logLine from failing later when debug is on.
      Preconditions.checkNotNull(log);
      this.log = log;
   }

   public int getWriteBufferSize() {
      return writeBufferSize;
   }

   public void setWriteBufferSize(int bufferSize) {
      Preconditions.checkMinimum(bufferSize, 0L, strings[8]);
      writeBufferSize = bufferSize;
   }

   public int getReadBufferSize() {
      return readBufferSize;
   }

   public void setReadBufferSize(int bufferSize) {
      Preconditions.checkMinimum(bufferSize, 0L, strings[9]);
      readBufferSize = bufferSize;
   }

   public long getMaxBytes() {
      return maxBytes;
   }

   /**
    * No range check; the value feeds the Math.min buffer size and the read loop bound in each
    * exchange.
    */
   public void setMaxBytes(long maxBytes) {
      this.maxBytes = maxBytes;
   }

   public void setProxyCredentials(String proxyUser, String proxyPassword) {
      this.proxyUser = proxyUser;
      this.proxyPassword = proxyPassword;
   }

   public void setProxy(String proxyHost, int proxyPort) {
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
   }

   public void setProxyName(String proxyName) {
      this.proxyName = proxyName;
   }

   /**
    * Clears only the proxy settings; timeout, buffer sizes, maxBytes, debug and listeners keep
    * their values.
    */
   public void reset() {
      proxyUser = null;
      proxyPassword = null;
      proxyHost = null;
      proxyPort = defaultProxyPort;
      proxyName = defaultProxyName;
   }

   public void addListener(TransferListener listener) {
      Preconditions.checkNotNull(listener);
      listeners.add(listener);
   }

   public void removeListener(TransferListener listener) {
      listeners.remove(listener);
   }

   /**
    * Assigning an FtpRequest to the HttpRequest field compiles only because FtpRequest is
    * assignable to HttpRequest.
    */
   public FtpResponse execute(FtpRequest request) throws FtpException {
      Preconditions.checkNotNull(request);
      lock.lock();
      try {
         this.request = request;
         return executeRequest(request);
      } finally {
         lock.unlock();
      }
   }

   public FtpResponse executeCommand(HttpRequest request) throws FtpException {
      Preconditions.checkNotNull(request);
      lock.lock();
      try {
         this.request = request;
         // Picks the exchange by exact method string; strings[11] and any unmatched method both
         // lead to executeWithRetry.
         if (request.getMethod().equals(strings[11]))
            return executeWithRetry();
         if (request.getMethod().equals(strings[13]))
            return upload();
         if (request.getMethod().equals(strings[12]))
            return executeSimple();
         return executeWithRetry();
      } finally {
         lock.unlock();
      }
   }

   /**
    * The lock is reentrant, so the nested executeCommand call takes it again on the same thread
    * without blocking.
    */
   public FtpResponse download(HttpRequest request, File file) throws FtpException {
      OutputStream outputStream = null;
      lock.lock();
      try {
         FtpResponse response = executeCommand(request);
         // The file is opened only after the exchange succeeds, so a failed request leaves any
         // existing file untouched.
         outputStream = new FileOutputStream(file);
         outputStream.write(response.getData());
         return response;
      } catch (Exception e) {
         // Every failure, including the FtpException from executeCommand, goes through
         // FtpException.wrap.
         throw FtpException.wrap(e);
      } finally {
         // The lock is released before the file stream is closed, so closing does not hold up
         // other threads.
         lock.unlock();
         IoUtils.closeQuietly(outputStream);
      }
   }

   protected void connect() throws IOException {
      UrlParser urlParser = new UrlParser(request.getUrl());
      String host = urlParser.getHost();
      int port = urlParser.getPort();
      // The char literal 'P' widens to 80, used when the URL has no port.
      if (port == -1)
         port = 'P';
      // A proxy named by the request replaces the URL host as the first target; either way, the
      // client's own proxy settings are added only when proxyHost is set.
      String httpProxyHost = request.getProxy();
      if (httpProxyHost == null) {
         if (proxyHost == null)
            socket = SocketConnector.connect(host, port, timeout);
         else
            socket = SocketConnector.connect(host, port, timeout, proxyHost,
                  proxyPort,
                  proxyUser,
                  proxyPassword,
                  proxyName);
      } else {
         if (proxyHost == null)
            socket = SocketConnector.connect(request.getProxy(), request.getTimeout(), timeout);
         else
            socket = SocketConnector.connect(request.getProxy(), request.getTimeout(), timeout,
                  proxyHost,
                  proxyPort,
                  proxyUser,
                  proxyPassword,
                  proxyName);
      }
      if (timeout > 0)
         socket.setSoTimeout(timeout);
      outputStream = socket.getOutputStream();
      inputStream = socket.getInputStream();
      // Fired after both streams are assigned, so a listener that sees the event can rely on the
      // connection being open.
      fireConnected();
   }

   /**
    * Runs from every exchange's finally block, so listeners get a disconnected event on failure as
    * well as on success.
    */
   protected void disconnect() {
      IoUtils.closeQuietly(socket);
      fireDisconnected();
   }

   /**
    * Sends the body in three pieces, with the first file-bearing MIME part streamed between the
    * text before and after the marker strings[6]. Requests that are not file uploads go straight
    * to upload instead.
    */
   protected FtpResponse executeRequest(FtpRequest request) throws FtpException {
      if (!request.isFileUpload())
         return upload();
      byte[] body = null;

      try {
         connect();
         String header = request.getCommand() + strings[0];
         outputStream.write(header.getBytes());
         File file = null;

         // Only the first part with a non-null file is used; later file parts are ignored.
         for (Enumeration<MimePart> i = request.getParts(); i.hasMoreElements(); ) {
            MimePart mimePart = i.nextElement();
            if (mimePart.getFile() == null)
               continue;
            file = mimePart.getFile();
            break;
         }

         if (file == null)
            throw new FtpException(strings[7]);

         body = request.getBody();
         String string = new String(body);
         // The body must contain strings[6]; otherwise indexOf gives -1, substring throws, and the
         // catch rewraps it as FtpException.
         int pos = string.indexOf(strings[6]);
         String headerString = string.substring(0, pos);
         String footerString = string.substring(
               headerString.length() + strings[6].length());
         byte[] headerData = headerString.getBytes();
         outputStream.write(headerData, 0, headerData.length);
         // Progress counts the header bytes too, so the reported total covers header, file and
         // footer.
         fireProgress(headerData.length, 1);
         int totalRead = headerData.length;
         FileInputStream fileInputStream = new FileInputStream(file);
         byte[] buffer = new byte[writeBufferSize];

         while (true) {
            int bytesRead = fileInputStream.read(buffer, 0, buffer.length);
            if (bytesRead == -1)
               break;
            outputStream.write(buffer, 0, bytesRead);
            totalRead += bytesRead;
            fireProgress(totalRead, 1);
         }

         fileInputStream.close();
         outputStream.flush();
         byte[] footerData = footerString.getBytes();
         outputStream.write(footerData, 0, footerData.length);
         totalRead += footerData.length;
         fireProgress(totalRead, 1);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ResponseReader responseReader = new ResponseReader(inputStream);
         // Reads only the first reply line; the loop below takes every byte that follows as
         // response data.
         String respInfo = responseReader.readResponse();
         logLine(strings[4]);
         logLine(respInfo);
         // Capping the buffer at maxBytes keeps one read from exceeding a small limit; with
         // maxBytes 0 the array is empty and the loop never runs.
         byte[] tmp = new byte[(int) Math.min(
               (long) readBufferSize,
               maxBytes)];

         // With maxBytes 1500 and readBufferSize 1024, the first read can reach 1024 and the
         // second still runs, so up to 2048 bytes are kept.
         for (long total = 0L; total < maxBytes; ) {
            int read = inputStream.read(
                  tmp);
            if (read == -1)
               break;
            baos.write(tmp, 0, read);
            total += (long) read;
            fireProgress(total, 0);
         }

         byte[] allOutput = baos.toByteArray();
         logLine(
               strings[2]);
         logLine(new String(
               allOutput));
         // This path sets no reply code or text on the response, unlike the other three exchanges.
         FtpResponse response = new FtpResponse(allOutput);
         logLine(strings[1]);
         return response;
      } catch (Exception e) {
         // Only this exchange prints the stack trace to standard error before rethrowing.
         e.printStackTrace();
         throw new FtpException(e.getMessage(), e);
      } finally {
         disconnect();
      }
   }

   /**
    * Sends the built request line, then the whole body in writeBufferSize chunks, and logs each
    * stage of the reply when debug is on.
    */
   protected FtpResponse upload() throws FtpException {
      byte[] body = null;

      try {
         connect();
         String sendString = request.buildGetUrl() + strings[0];
         outputStream.write(sendString.getBytes());
         body = request.getBody();
         int total = body.length;

         // With a 2500-byte body and a 1024 buffer, the writes are 1024, 1024 and 452 bytes,
         // reporting progress 1024, 2048 and 2500.
         for (int i = 0; i < total; ) {
            int mi = body.length - i;
            if (mi >= writeBufferSize) {
               outputStream.write(
                     body, i,
                     writeBufferSize);
               i += writeBufferSize;
               fireProgress(i, 1);
            } else {
               outputStream.write(body, i, body.length - i);
               i += body.length - i;
               fireProgress(i, 1);
            }
         }

         outputStream.flush();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ResponseReader responseReader = new ResponseReader(inputStream);
         String respInfo = responseReader.readResponse();
         logLine(strings[4]);
         logLine(respInfo);
         byte[] tmp = new byte[(int) Math.min(
               (long) readBufferSize,
               maxBytes)];

         for (long totalRead = 0L; totalRead < maxBytes; ) {
            int read = inputStream.read(
                  tmp);
            if (read == -1)
               break;
            baos.write(tmp, 0, read);
            totalRead += (long) read;
            fireProgress(totalRead, 0);
         }

         byte[] allOutput = baos.toByteArray();
         logLine(
               strings[2]);
         logLine(new String(
               allOutput));
         FtpResponse response = new FtpResponse(allOutput);
         logLine(
               strings[3]);
         // Code and text come from the status line, not from the drained data.
         response.setReplyCode(parseReplyCode(respInfo));
         logLine(strings[5]);
         response.setReplyText(parseReplyText(respInfo));
         logLine(strings[1]);
         return response;
      } catch (Exception e) {
         throw new FtpException(e.getMessage(), e);
      } finally {
         disconnect();
      }
   }

   /**
    * Writes request line, separator and body in one go without chunking or upload progress, then
    * reads the reply as the other exchanges do.
    */
   protected FtpResponse executeSimple() throws FtpException {
      try {
         connect();
         String sendString = request.buildGetUrl();
         logLine(sendString);
         outputStream.write(sendString.getBytes());
         outputStream.write(strings[0].getBytes());
         outputStream.write(request.getBody());
         outputStream.flush();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ResponseReader responseReader = new ResponseReader(inputStream);
         String respInfo = responseReader.readResponse();
         byte[] tmp = new byte[(int) Math.min(
               (long) readBufferSize,
               maxBytes)];

         for (long totalRead = 0L; totalRead < maxBytes; ) {
            int read = inputStream.read(
                  tmp);
            if (read == -1)
               break;
            baos.write(tmp, 0, read);
            totalRead += (long) read;
            fireProgress(totalRead, 0);
         }

         byte[] allOutput = baos.toByteArray();
         FtpResponse response = new FtpResponse(allOutput);
         response.setReplyCode(parseReplyCode(respInfo));
         response.setReplyText(parseReplyText(respInfo));
         return response;
      } catch (Exception e) {
         throw new FtpException(e.getMessage(), e);
      } finally {
         disconnect();
      }
   }

   /**
    * Same exchange as executeSimple except for the counter update after disconnect.
    */
   protected FtpResponse executeWithRetry() throws FtpException {
      FtpResponse response;
      try {
         connect();
         String sendString = request.buildGetUrl();
         logLine(sendString);
         outputStream.write(sendString.getBytes());
         outputStream.write(strings[0].getBytes());
         outputStream.write(request.getBody());
         outputStream.flush();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ResponseReader responseReader = new ResponseReader(inputStream);
         String respInfo = responseReader.readResponse();
         byte[] tmp = new byte[(int) Math.min(
               (long) readBufferSize,
               maxBytes)];

         for (long totalRead = 0L; totalRead < maxBytes; ) {
            int read = inputStream.read(
                  tmp);
            if (read == -1)
               break;
            baos.write(tmp, 0, read);
            totalRead += (long) read;
            fireProgress(totalRead, 0);
         }

         byte[] allOutput = baos.toByteArray();
         response = new FtpResponse(allOutput);
         response.setReplyCode(parseReplyCode(respInfo));
         response.setReplyText(parseReplyText(respInfo));
      } catch (Exception e) {
         throw new FtpException(e.getMessage(), e);
      } finally {
         disconnect();
      }
      // Reached only when the exchange succeeded, because any failure has already thrown; the
      // static counter is shared by every request.
      if (Options.retryEnabled)
         HttpRequest.initFlag++;
      return response;
   }

   /**
    * Returns the second space-separated token as an int, such as 226 from "A 226 done"; a missing
    * or non-numeric token throws, and the calling exchange rewraps it as FtpException.
    */
   protected int parseReplyCode(String responseLine) {
      int code = -1;
      if (responseLine != null) {
         StringTokenizer st = new StringTokenizer(responseLine, " ");
         st.nextToken();
         code = Integer.parseInt(
               st.nextToken());
      }

      return code;
   }

   /**
    * Returns everything after the second token up to the line break, trimmed, or null on any
    * failure, so a malformed line never fails the exchange here.
    */
   protected String parseReplyText(String responseLine) {
      String text = null;
      if (responseLine != null)
         try {
            StringTokenizer st = new StringTokenizer(responseLine, " ");
            st.nextToken();
            // Changing delimiters mid-scan yields the rest of the line with its leading space; for
            // "A 226 Transfer complete\r\n" aux is " 226 Transfer complete", and the second
            // tokenizer drops "226" to leave "Transfer complete".
            String aux = st.nextToken("\r\n");
            st = new StringTokenizer(aux, " ");
            st.nextToken();
            text = st.nextToken("\r\n").trim();
         } catch (Exception ignore) {
         }
      return text;
   }

   /**
    * Every debug message in the class goes through here, so turning debug off silences them all.
    */
   protected void logLine(String message) {
      if (debug)
         log.println(message);
   }

   protected void fireConnected() {
      ConnectedEvent event = new ConnectedEvent(this, request.getUrl());

      // Listeners run on the calling thread while the lock is held, so a slow listener delays the
      // exchange.
      for (TransferListener listener : listeners)
         listener.handleEvent(event);
   }

   /**
    * transfer is a running total, not a delta, and direction is 1 while sending and 0 while
    * receiving.
    */
   protected void fireProgress(long transfer, int direction) {
      ProgressEvent event = new ProgressEvent(this, request.getUrl(),
            transfer, direction);

      for (TransferListener listener : listeners)
         listener.handleEvent(event);
   }

   protected void fireDisconnected() {
      // Uses the request's URL, so this also needs the request field set, even when connect
      // failed.
      DisconnectedEvent event = new DisconnectedEvent(this, request.
            getUrl());

      for (TransferListener listener : listeners)
         listener.handleEvent(event);
   }

}
