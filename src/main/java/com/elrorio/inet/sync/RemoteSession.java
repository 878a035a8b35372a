/*
 * Runs one FTPS client session over a control channel and passive data connections. connect builds
 * a logger, a Config and a fresh TLS context, opens the channel through the negotiation strategy
 * in socketFactory, logs in, then sets protection, transfer type and starting directory;
 * disconnect sends QUIT and closes it. Retrieves, stores and listings lock on the channel object,
 * open a data socket with EPSV or PASV (after REST when resuming), hand the streams to a Transfer
 * chosen from the mode fields, and finish through closeData. Listeners in a copy-on-write list
 * receive connect, command, reply, progress and handshake events. Any method that goes through
 * channel() needs a successful connect first, or it throws "not connected".
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.transfer.FtpException;
import com.elrorio.inet.transfer.HeaderReader;
import com.elrorio.inet.transfer.ProgressEvent;
import com.elrorio.inet.transfer.SimpleListingParser;
import com.elrorio.util.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collection;
import java.util.EventListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One FTPS session: its settings, its control channel and its data transfers
 * (passive data connections, protected as the negotiation left them).
 */
public class RemoteSession implements HandlerContext
{
   /**
    * Only stores the credentials; nothing contacts the server until connect runs.
    */
   public RemoteSession(String hostname, String username, String password)
   {
      this.hostname = hostname;
      this.username = username;
      this.password = password;
   }

   //--------------------------------------------------------------------------
   // Connection
   //--------------------------------------------------------------------------

   public void connect() throws FtpException
   {
      // Protocol logging goes to the debug stream when one is set, otherwise to System.err.
      Logger2 logger = new Logger2(debugStream != null ? debugStream : System.err);
      Config config = new Config(hostname, port, timeout, proxyHost, proxyPort,
            proxyUsername, proxyPassword, proxyType);
      // Clearing the cached feature set makes the next isFeatureEnabled send FEAT again, so
      // features of an earlier server are never reused.
      features = null;
      // The context is rebuilt on every connect, so key and trust stores set since the last
      // connect take effect here.
      sslContext = createSslContext();
      control = socketFactory.openSession(this, config, sslContext, null, logger);
      try
      {
         // If login or any later setup step throws, the catch below closes the channel and clears
         // control, so isConnected reports false after a failed connect.
         socketFactory.negotiate(control, username, password, account);
         // The channel is given level 'C' only after setDataSecure(false); otherwise the
         // protection the negotiation chose stays in force.
         if (!dataSecure)
         {
            control.setProtection('C');
         }
         // Sends the stored mode as TYPE A or TYPE I, because each new session starts without the
         // type chosen before connecting.
         sendType();
         // A null or empty remoteDir leaves the session in the server's login directory.
         if (remoteDir != null && remoteDir.length() > 0)
         {
            control.execute("CWD " + remoteDir);
         }
      }
      catch(FtpException ex)
      {
         // Closing and clearing here means a failed login never leaves a half-open channel behind
         // for channel() to hand out.
         control.close();
         control = null;
         throw ex;
      }
      // Listeners hear of the connection only after every setup step succeeded; the copy-on-write
      // list lets listeners be added or removed while this loop runs.
      for (Object o : listeners)
      {
         if (o instanceof ClientListener)
         {
            ((ClientListener)o).connected(hostname);
         }
      }
   }

   public boolean isConnected()
   {
      // Reflects whether a channel is held, not whether its socket is still alive.
      return control != null;
   }

   public void disconnect()
   {
      // The volatile field is read once and cleared before QUIT, so other threads see the session
      // as closed at once and a second disconnect returns early.
      CallbackListener c = control;
      if (c == null)
      {
         return;
      }
      control = null;
      try
      {
         // A failing QUIT is ignored so the channel is still closed and listeners are still told.
         c.sendCommand("QUIT");
      }
      catch(FtpException ignored)
      {
      }
      c.close();
      for (Object o : listeners)
      {
         if (o instanceof ClientListener)
         {
            ((ClientListener)o).disconnected(hostname);
         }
      }
   }

   /**
    * Every server-facing method goes through this gate, which throws when no channel is held.
    */
   CallbackListener channel() throws FtpException
   {
      if (control == null)
      {
         throw new FtpException("not connected");
      }
      return control;
   }

   /** Sends a command; awaitReply tells whether its reply was positive. */
   public void issueCommand(String command) throws FtpException
   {
      channel().sendCommand(command);
   }

   /**
    * Reads the reply to an earlier issueCommand; a non-positive reply becomes an FtpException
    * carrying the reply text and code.
    */
   public void awaitReply() throws FtpException
   {
      Reply reply = channel().getReply();
      if (!reply.isPositive())
      {
         throw new FtpException(reply.text, reply.code);
      }
   }

   /** Sends a command whose reply must be positive and returns the reply text. */
   String execute(String command) throws FtpException
   {
      // The channel's execute raises the error for a negative reply, so callers here only ever see
      // positive reply text.
      return channel().execute(command).text;
   }

   /**
    * The first call sends FEAT and caches the answer for the connection. Feature lines of the
    * multi-line reply start with a space; only their first word is kept, upper-cased, so " REST
    * STREAM" is stored as "REST". A negative FEAT reply leaves an empty set, and every later query
    * answers false without asking the server again.
    */
   public boolean isFeatureEnabled(String feature) throws FtpException
   {
      if (features == null)
      {
         features = new HashSet<String>();
         Reply reply = channel().sendCommand("FEAT");
         if (reply.isPositive())
         {
            for (String line : reply.text.split("\n"))
            {
               if (line.startsWith(" "))
               {
                  features.add(line.trim().split(" ")[0].toUpperCase());
               }
            }
         }
      }
      return features.contains(feature.toUpperCase());
   }

   public String getWorkingDir() throws FtpException
   {
      // For the reply `257 "/pub" is current`, the quotes sit at indexes 4 and 9, giving "/pub";
      // without a quoted pair the first four characters (code and space) are dropped instead.
      String text = execute("PWD");
      int start = text.indexOf('"');
      int end = text.lastIndexOf('"');
      return start >= 0 && end > start ? text.substring(start + 1, end) : text.substring(4);
   }

   void sendType() throws FtpException
   {
      // While disconnected nothing is sent; the stored mode goes out on the next connect. Mode 1
      // sends TYPE A, any other value TYPE I.
      if (control != null)
      {
         control.execute(transferMode == 1 ? "TYPE A" : "TYPE I");
      }
   }

   public int getTransferMode()
   {
      return transferMode;
   }

   public void setAsciiMode() throws FtpException
   {
      // Clearing autoMode makes newTransfer pick the text transfer instead of the automatic one.
      transferMode = 1;
      autoMode = false;
      sendType();
   }

   public void setBinaryMode() throws FtpException
   {
      // Clearing autoMode makes newTransfer pick the binary transfer.
      transferMode = 2;
      autoMode = false;
      sendType();
   }

   public void resetState()
   {
      // Needed before a new transfer after an abort, since nothing else clears the abort flag.
      aborted = false;
      localFile = null;
   }

   public void abortTransfer()
   {
      // The flag is set before touching the channel, so it is raised even when no channel is held.
      aborted = true;
      if (control != null)
      {
         control.abort();
      }
   }

   public boolean isAborted()
   {
      return aborted;
   }

   //--------------------------------------------------------------------------
   // Transfers
   //--------------------------------------------------------------------------

   /** Opens the data connection of a command in passive mode. */
   Socket openData(String command) throws FtpException
   {
      // Every data connection is opened in passive form; which command asks for the port depends
      // only on the epsv flag.
      CallbackListener c = channel();
      String host;
      int dataPort;
      if (epsv)
      {
         String text = c.execute("EPSV").text;
         // For "(|||6446|)" the text between the parentheses splits on '|' into "", "", "",
         // "6446", so parts[3] is the port; EPSV names no host, so the control channel's host is
         // used.
         String[] parts = text.substring(text.indexOf('(') + 1, text.indexOf(')')).split("\\|");
         host = c.getHost();
         dataPort = Integer.parseInt(parts[3]);
      }
      else
      {
         String text = c.execute("PASV").text;
         String[] n = text.substring(text.indexOf('(') + 1, text.indexOf(')')).split(",");
         host = n[0].trim() + '.' + n[1] + '.' + n[2] + '.' + n[3];
         dataPort = Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim());
         // The address the server advertised is used only when the channel's host equals the
         // configured hostname; otherwise the channel's host replaces it.
         host = c.getHost().equals(hostname) ? host : c.getHost();
      }
      // Whether the data socket is protected follows the channel's current state, not the
      // dataSecure setting.
      SocketConnection factory = new SocketConnection(c, c, host, hostname, dataPort,
            timeout, c.isDataSecure(), false, proxyHost, proxyPort,
            proxyUsername, proxyPassword, proxyType);
      return factory.connect(command);
   }

   /** Opens the data connection of a command, restarting at the offset when it is past 0. */
   Socket openData(String command, long offset) throws FtpException
   {
      // REST is sent only for a positive offset, so 0 starts the file from its beginning.
      if (offset > 0)
      {
         execute("REST " + offset);
      }
      return openData(command);
   }

   private Transfer newTransfer()
   {
      // autoMode wins over transferMode; without it, mode 1 gives text and any other value binary.
      return autoMode ? new AutoTransfer(this) : transferMode == 1
            ? new TextTransfer(this) : new BinaryTransfer(this);
   }

   /** Retrieves a remote file into the stream, from the offset. */
   public long retrieve(String remote, OutputStream out, long offset) throws FtpException
   {
      // one transfer at a time: other threads' commands wait for its final reply
      synchronized (channel())
      {
         // A refused SIZE makes execute throw, and totalSize 0 then stands for an unknown size.
         try
         {
            totalSize = size(remote);
         }
         catch(FtpException refused)
         {
            totalSize = 0;
         }
         // REST (when the offset is past 0) goes out before RETR, so the server resumes at that
         // byte.
         Socket socket = openData("RETR " + remote, offset);
         try
         {
            return newTransfer().transfer(socket.getInputStream(), out, remote, 1, 0, offset);
         }
         catch(IOException ioe)
         {
            // I/O errors on the data socket surface as FtpException with the cause kept.
            throw new FtpException(ioe.getMessage(), ioe);
         }
         finally
         {
            // Runs in finally so the data socket is closed and the channel finishes the transfer
            // even on failure, before the lock on the channel is released.
            closeData(socket);
         }
      }
   }

   /** Stores the stream with the command (store, append or store unique). */
   public long store(InputStream in, String command, String remote, long offset) throws FtpException
   {
      synchronized (channel())
      {
         // With a null remote name only the command goes out, as for store unique.
         Socket socket = openData(remote == null ? command : command + " " + remote, offset);
         try
         {
            // The expected size is the offset plus what the stream reports as available; with
            // offset 1000 and 4000 available, progress is measured against 5000.
            totalSize = offset + in.available();
            return newTransfer().transfer(in, socket.getOutputStream(), remote, 0, 0, offset);
         }
         catch(IOException ioe)
         {
            throw new FtpException(ioe.getMessage(), ioe);
         }
         finally
         {
            closeData(socket);
         }
      }
   }

   private void closeData(Socket socket) throws FtpException
   {
      try
      {
         // A failing close is ignored so completeTransfer still runs.
         socket.close();
      }
      catch(IOException ignored)
      {
      }
      // Goes through channel(), so it throws if the session was disconnected during the transfer.
      channel().completeTransfer();
   }

   /** Transfers a local file with a retrieve or store command. */
   void transferFile(String command, String localPath, String remote) throws FtpException
   {
      // Recorded so getLocalName and getLocalFile can report the file while the transfer runs.
      localFile = new File(localPath);
      try
      {
         // Only a command starting with RETR downloads; every other command stores the local file.
         if (command.startsWith("RETR"))
         {
            // The download starts at offset 0 into a newly opened stream, so an existing local
            // file is overwritten; try-with-resources closes it on failure too.
            try (OutputStream out = new FileOutputStream(localFile))
            {
               retrieve(remote, out, 0);
            }
         }
         else
         {
            try (InputStream in = new FileInputStream(localFile))
            {
               store(in, command, remote, 0);
            }
         }
      }
      catch(IOException ioe)
      {
         throw new FtpException(ioe.getMessage(), ioe);
      }
      // Set after the stream is closed so the close cannot overwrite the time; only downloads get
      // the remote time.
      if (preserveTimestamps && command.startsWith("RETR"))
      {
         localFile.setLastModified(getModificationTime(remote));
      }
   }

   /** Downloads a remote file into the local directory. */
   public File download(String name) throws FtpException
   {
      // Only the last name component is kept locally, so "a/b/report.txt" lands in localDir as
      // report.txt, while the remote path is joined to remoteDir.
      File file = new File(localDir, new File(name).getName());
      // The negotiation strategy receives the request, with the channel, and decides how the file
      // is transferred.
      socketFactory.transferIfAllowed(channel(), "RETR", file.getPath(), join(remoteDir, name));
      return file;
   }

   /** Uploads a local file into the folder, or into the remote directory when none is given. */
   public void upload(String dir, File file) throws FtpException
   {
      // A null folder falls back to remoteDir; the remote name is the local file's name.
      socketFactory.transferIfAllowed(channel(), "STOR", file.getPath(),
            join(dir == null ? remoteDir : dir, file.getName()));
   }

   /** Lists a directory with the command, as raw lines. */
   public Vector<String> listLines(String command, String path) throws FtpException
   {
      Vector<String> lines = new Vector<String>();
      synchronized (channel())
      {
         // A null or empty path sends the command alone, listing the current directory.
         Socket socket = openData(path == null || path.length() == 0 ? command : command + " " + path);
         try
         {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                  socket.getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
            // Reads until the server closes the data connection.
            for (String line; (line = reader.readLine()) != null;)
            {
               lines.add(line);
            }
         }
         catch(IOException ioe)
         {
            throw new FtpException(ioe.getMessage(), ioe);
         }
         finally
         {
            closeData(socket);
         }
      }
      return lines;
   }

   /** Lists a directory with the command, parsed by the listing parser. */
   public Enumeration list(String command, String path, HeaderReader parser) throws FtpException
   {
      // The lines are collected first, so the data connection is closed and the channel finished
      // before the parser runs.
      StringBuilder text = new StringBuilder();
      for (String line : listLines(command, path))
      {
         text.append(line).append('\n');
      }
      try
      {
         return parser.parseLines(new BufferedReader(new java.io.StringReader(text.toString())));
      }
      catch(IOException ioe)
      {
         throw new FtpException(ioe.getMessage(), ioe);
      }
   }

   public long getModificationTime(String remote) throws FtpException
   {
      // Drops the four-character reply code and reads the first 14 characters as a yyyyMMddHHmmss
      // time in GMT; fractional seconds after them are ignored.
      String t = execute("MDTM " + remote).substring(4).trim();
      java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
      format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
      try
      {
         return format.parse(t.substring(0, 14)).getTime();
      }
      catch(java.text.ParseException pe)
      {
         throw new FtpException(pe.getMessage(), pe);
      }
   }

   /** Compares the size of a local file with the remote one. */
   public boolean verifyFile(File local, String remote) throws FtpException
   {
      // Only sizes are compared, so a file of equal length but different content passes.
      return size(remote) == local.length();
   }

   /** The remote file's size, from the server's SIZE reply. */
   long size(String remote) throws FtpException
   {
      // For the reply "213 1234" the size is 1234; a refused SIZE throws from execute.
      return Long.parseLong(execute("SIZE " + remote).substring(4).trim());
   }

   public File resolveLocalDir(String relative)
   {
      // Builds the path only; nothing checks that it exists.
      return new File(localDir, relative);
   }

   /**
    * join("/pub", "a.txt") and join("/pub/", "a.txt") both give "/pub/a.txt"; an absolute name
    * such as "/etc/x", or a null or empty dir, returns the name unchanged.
    */
   static String join(String dir, String name)
   {
      if (dir == null || dir.length() == 0 || name.startsWith("/"))
      {
         return name;
      }
      return dir.endsWith("/") ? dir + name : dir + '/' + name;
   }

   /** Changes into a folder below the remote directory, making it when missing. */
   static void changeRemoteDir(RemoteSession session, String relative) throws FtpException
   {
      // Local separators are turned into '/', so a Windows path like "a\b" becomes "a/b" before
      // joining.
      String path = join(session.remoteDir, relative.replace(File.separatorChar, '/'));
      CallbackListener c = session.channel();
      // When CWD fails, each prefix is created in turn: "/pub/a/b" sends MKD /pub, /pub/a,
      // /pub/a/b, and a relative "x/y" sends MKD x, x/y. MKD replies are ignored because existing
      // folders refuse them.
      if (!c.sendCommand("CWD " + path).isPositive())
      {
         String made = path.startsWith("/") ? "" : null;
         for (String part : path.split("/"))
         {
            if (part.length() > 0)
            {
               made = made == null ? part : made + '/' + part;
               c.sendCommand("MKD " + made);
            }
         }
         // This CWD must succeed; if the folder still cannot be entered it throws and remoteDir
         // stays as it was.
         c.execute("CWD " + path);
      }
      // Later joins and downloads now resolve against the new folder.
      session.remoteDir = path;
   }

   //--------------------------------------------------------------------------
   // Events
   //--------------------------------------------------------------------------

   public void addListener(EventListener listener)
   {
      // Any EventListener is stored, but only ClientListener instances receive callbacks.
      listeners.add(listener);
   }

   public void removeListener(EventListener listener)
   {
      listeners.remove(listener);
   }

   static Collection getListeners(RemoteSession session)
   {
      // Returns the live list itself, so changes through it affect which listeners are notified.
      return session.listeners;
   }

   void fire(ProgressEvent event)
   {
      for (Object o : listeners)
      {
         if (o instanceof ClientListener)
         {
            ((ClientListener)o).transferProgress(event);
         }
      }
   }

   void commandSent(String command)
   {
      if (debugStream != null)
      {
         // The debug stream gets the PASS argument replaced by asterisks; listeners receive the
         // command unchanged.
         debugStream.println(command.startsWith("PASS ") ? "PASS ****" : command);
      }
      for (Object o : listeners)
      {
         if (o instanceof ClientListener)
         {
            ((ClientListener)o).commandSent(command);
         }
      }
   }

   void replyReceived(String reply)
   {
      if (debugStream != null)
      {
         debugStream.println(reply);
      }
      for (Object o : listeners)
      {
         if (o instanceof ClientListener)
         {
            ((ClientListener)o).responseReceived(reply);
         }
      }
   }

   void handshakeCompleted(HandshakeCompletedEvent event)
   {
      for (Object o : listeners)
      {
         if (o instanceof ClientListener)
         {
            ((ClientListener)o).handshakeCompleted(event);
         }
      }
   }

   //--------------------------------------------------------------------------
   // Helpers of the transfer classes
   //--------------------------------------------------------------------------

   static String getLocalName(RemoteSession session)
   {
      // Null when no local-file transfer has started since the last resetState.
      return session.localFile == null ? null : session.localFile.getPath();
   }

   static File getLocalFile(RemoteSession session)
   {
      return session.localFile;
   }

   /** How many bytes are written between two progress reports. */
   static long getResumeOffset(RemoteSession session)
   {
      // Returns bufferSize, 16384 unless setBufferSize changed it.
      return session.bufferSize;
   }

   /** Whether the running transfer was aborted. */
   static boolean isTextMode(RemoteSession session)
   {
      // Returns the abort flag; being volatile, a flag raised by abortTransfer on another thread
      // is seen here.
      return session.aborted;
   }

   static boolean isNotifyEnabled(RemoteSession session)
   {
      // True as soon as any listener is registered, whether or not it is a ClientListener.
      return !session.listeners.isEmpty();
   }

   /** Translates one character from one encoding into the other. */
   static int translate(int ch, String from, String to)
   {
      // Characters below 128, and any case with a missing or equal encoding, pass through
      // untouched.
      if (from == null || to == null || from.equals(to) || ch < 128)
      {
         return ch;
      }
      try
      {
         // The byte is decoded in one encoding and re-encoded in the other; a result of more than
         // one byte keeps the original, so ISO-8859-1 0xE9 into UTF-8 (two bytes) stays 0xE9.
         byte[] b = new String(new byte[] { (byte)ch }, from).getBytes(to);
         return b.length == 1 ? b[0] & 0xff : ch;
      }
      catch(UnsupportedEncodingException uee)
      {
         return ch;
      }
   }

   /** The local encoding of text files. */
   String getSourceEncoding()
   {
      // Reads the JVM's file.encoding system property.
      return System.getProperty("file.encoding");
   }

   /** The encoding of text on the wire. */
   String getTargetEncoding()
   {
      // May be null; translate then returns every character unchanged.
      return encoding;
   }

   //--------------------------------------------------------------------------
   // TLS
   //--------------------------------------------------------------------------

   /**
    * The TLS context: the client key from the key store when one is set, and
    * the trust store when one is set, else every server certificate is taken
    * and shown through the handshake event.
    */
   private SSLContext createSslContext() throws FtpException
   {
      try
      {
         KeyManagerFactory kmf = null;
         // Without a key store no key manager factory is built and null key managers go to init.
         if (keyStore != null)
         {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPassword);
         }
         TrustManager[] trust;
         if (trustStore != null)
         {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                  TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            trust = tmf.getTrustManagers();
         }
         else
         {
            trust = new TrustManager[] { new X509TrustManager()
            {
               public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a)
               {
               }

               public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a)
               {
               }

               public java.security.cert.X509Certificate[] getAcceptedIssuers()
               {
                  return new java.security.cert.X509Certificate[0];
               }
            } };
         }
         SSLContext context = SSLContext.getInstance("TLS");
         // A null random source makes SSLContext use its default SecureRandom.
         context.init(kmf == null ? null : kmf.getKeyManagers(), trust, null);
         return context;
      }
      catch(Exception ex)
      {
         // Any failure building the context is reported as an FtpException with the cause kept.
         throw new FtpException(ex.getMessage(), ex);
      }
   }

   SSLContext getSslContext()
   {
      // Null until the first connect, and then the context of the most recent connect.
      return sslContext;
   }

   public void setKeyStore(KeyStore keyStore, char[] password)
   {
      // Used only when connect next builds the TLS context.
      this.keyStore = keyStore;
      this.keyPassword = password;
   }

   public void setTrustStore(KeyStore trustStore)
   {
      this.trustStore = trustStore;
   }

   public void setImplicit(boolean implicit)
   {
      // Replaces any handler set through setSocketFactory.
      socketFactory = implicit ? SslNegotiation.INSTANCE : TlsNegotiation.INSTANCE;
   }

   public boolean isImplicit()
   {
      // True only when the handler is exactly the SslNegotiation instance.
      return socketFactory == SslNegotiation.INSTANCE;
   }

   public void setDataSecure(boolean secure)
   {
      // Read only in connect, so a change applies to the next connection.
      dataSecure = secure;
   }

   public boolean isDataSecure()
   {
      // Reports the channel's actual state, not the setting; false while disconnected.
      return control != null && control.isDataSecure();
   }

   public boolean isEncrypted()
   {
      return control != null && control.isSecure();
   }

   public void setEpsv(boolean epsv)
   {
      // Read on every openData, so a change applies to the next data connection.
      this.epsv = epsv;
   }

   public boolean isEpsv()
   {
      return epsv;
   }

   //--------------------------------------------------------------------------
   // Settings
   //--------------------------------------------------------------------------

   public String getHostname() { return hostname; }
   /**
    * The hostname is also compared with the channel's host when a PASV address is chosen.
    */
   public void setHostname(String hostname) { this.hostname = hostname; }
   public String getUsername() { return username; }
   public void setUsername(String username) { this.username = username; }
   public String getPassword() { return password; }
   public void setPassword(String password) { this.password = password; }
   public int getPort() { return port; }
   public void setPort(int port) { this.port = port; }
   public int getTimeout() { return timeout; }
   public void setTimeout(int timeout) { this.timeout = timeout; }
   public PrintStream getDebugStream() { return debugStream; }
   public void setDebugStream(PrintStream debugStream) { this.debugStream = debugStream; }
   public String getEncoding() { return encoding; }
   public void setEncoding(String encoding) { this.encoding = encoding; }
   public String getRemoteDir() { return remoteDir; }
   public void setRemoteDir(String remoteDir) { this.remoteDir = remoteDir; }
   public boolean isAutoMode() { return autoMode; }
   public void setAutoMode(boolean autoMode) { this.autoMode = autoMode; }
   public boolean isPassive() { return passive; }
   public void setPassive(boolean passive) { this.passive = passive; }
   public int getBufferSize() { return bufferSize; }
   public void setBufferSize(int bufferSize) { this.bufferSize = bufferSize; }
   public String getProxyHost() { return proxyHost; }
   public int getProxyPort() { return proxyPort; }
   public void setProxy(String host, int port) { proxyHost = host; proxyPort = port; }
   public String getProxyType() { return proxyType; }
   public void setProxyType(String proxyType) { this.proxyType = proxyType; }
   public String getProxyUsername() { return proxyUsername; }
   public String getProxyPassword() { return proxyPassword; }
   public void setProxyAuthentication(String user, String pass) { proxyUsername = user; proxyPassword = pass; }
   public boolean isPreserveTimestamps() { return preserveTimestamps; }
   public void setPreserveTimestamps(boolean preserve) { preserveTimestamps = preserve; }
   public File getLocalDir() { return localDir; }
   public void setLocalDir(File localDir) { this.localDir = localDir; }
   public String getDirListCommand() { return dirListCommand; }
   public void setDirListCommand(String command) { dirListCommand = command; }
   public String getAccount() { return account; }
   public void setAccount(String account) { this.account = account; }
   public String getFirewallHost() { return firewallHost; }
   public int getFirewallPort() { return firewallPort; }
   public void setFirewall(String host, int port) { firewallHost = host; firewallPort = port; }
   public BaseTransferHandler getSocketFactory() { return socketFactory; }
   public void setSocketFactory(BaseTransferHandler factory) { socketFactory = factory; }
   public boolean isCompression() { return compression; }
   public void setCompression(boolean compression) { this.compression = compression; }
   public HeaderReader getListingParser() { return listingParser; }
   public void setListingParser(HeaderReader parser) { listingParser = parser; }

   //--------------------------------------------------------------------------
   // Data Members
   //--------------------------------------------------------------------------

   private String hostname;
   private String username;
   private String password;
   private String account;
   /**
    * 21 is the standard FTP control port.
    */
   private int port = 21;
   /**
    * Handed to both the control Config and every data SocketConnection.
    */
   private int timeout = 30000;
   private PrintStream debugStream;
   private String encoding;
   private String remoteDir;
   private boolean autoMode;
   private boolean passive = true;
   private boolean epsv;
   private int bufferSize = 16384;
   private String proxyHost;
   private int proxyPort;
   private String proxyType;
   private String proxyUsername;
   private String proxyPassword;
   private boolean preserveTimestamps;
   private File localDir = new File(".");
   private String dirListCommand = "LIST";
   private String firewallHost;
   private int firewallPort;
   private BaseTransferHandler socketFactory = TlsNegotiation.INSTANCE;
   private boolean compression;
   private HeaderReader listingParser = new SimpleListingParser();
   /**
    * 1 sends TYPE A and selects text transfers; any other value binary, with 2 the default.
    */
   private int transferMode = 2;
   /**
    * When false, connect lowers the data protection level to 'C'.
    */
   private boolean dataSecure = true;
   private KeyStore keyStore;
   private SSLContext sslContext;
   private char[] keyPassword;
   private KeyStore trustStore;
   /**
    * Null means FEAT has not been asked on this connection.
    */
   private Set<String> features;
   private File localFile;
   long totalSize; // the size of the file the running transfer copies
   /**
    * Volatile because abortTransfer may run on another thread than the transfer loop.
    */
   private volatile boolean aborted;
   /**
    * Null while disconnected; volatile so disconnect on one thread is seen by channel() on others.
    */
   private volatile CallbackListener control;
   /**
    * Copy-on-write so events can be fired while listeners are added or removed.
    */
   private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
}
