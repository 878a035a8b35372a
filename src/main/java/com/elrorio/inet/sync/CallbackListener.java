package com.elrorio.inet.sync;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.transfer.FtpException;
import com.elrorio.util.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The control channel of a session: sends the commands and reads the replies,
 * in clear or over TLS.
 */
class CallbackListener
{
   private CallbackListener(RemoteSession parent, Config config,
         String[] protocols, Logger2 logger)
   {
      this.parent = parent;
      this.config = config;
      this.protocols = protocols;
      this.logger = logger;
   }

   /**
    * Opens the control connection, over TLS from the start when a context
    * is given, and reads the server's greeting.
    */
   static CallbackListener create(RemoteSession parent, Config config,
         SSLContext context, String[] protocols, Logger2 logger) throws FtpException
   {
      CallbackListener channel = new CallbackListener(parent, config,
            protocols, logger);
      try
      {
         channel.attach(config.createSocket());
         if (context != null)
         {
            channel.secure();
         }
         channel.readReply();
      }
      catch(FtpException fe)
      {
         channel.close();
         throw fe;
      }
      catch(IOException ioe)
      {
         channel.close();
         throw new FtpException(ioe.getMessage(), ioe);
      }
      return channel;
   }

   /** Turns the control connection into a TLS connection. */
   void secure() throws IOException
   {
      SSLSocket ssl = (SSLSocket)wrapSocket(this, socket, true);
      ssl.startHandshake();
      attach(ssl);
      // told here, before the login, rather than later on a thread of the TLS engine
      parent.handshakeCompleted(new HandshakeCompletedEvent(ssl, ssl.getSession()));
   }

   boolean isSecure()
   {
      return socket instanceof SSLSocket;
   }

   private void attach(Socket s) throws IOException
   {
      socket = s;
      String encoding = parent.getEncoding() == null ? "ISO-8859-1"
            : parent.getEncoding();
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), encoding));
      out = new OutputStreamWriter(s.getOutputStream(), encoding);
   }

   /** Sends a command and reads its reply, which is returned. */
   public synchronized Reply sendCommand(String command) throws FtpException
   {
      try
      {
         out.write(command + "\r\n");
         out.flush();
      }
      catch(IOException ioe)
      {
         throw new FtpException(ioe.getMessage(), ioe);
      }
      parent.commandSent(command);
      return readReply();
   }

   /** Sends a command whose reply must be positive. */
   Reply execute(String command) throws FtpException
   {
      Reply reply = sendCommand(command);
      if (!reply.isPositive())
      {
         throw new FtpException(reply.text, reply.code);
      }
      return reply;
   }

   private Reply readReply() throws FtpException
   {
      try
      {
         String line = in.readLine();
         if (line == null || line.length() < 3)
         {
            throw new FtpException(String.valueOf(line));
         }
         StringBuilder text = new StringBuilder(line);
         if (line.length() > 3 && line.charAt(3) == '-')
         {
            String end = line.substring(0, 3) + ' ';
            do
            {
               line = in.readLine();
               if (line == null)
               {
                  throw new FtpException(text.toString());
               }
               text.append('\n').append(line);
            }
            while (!line.startsWith(end));
         }
         reply = new Reply(Integer.parseInt(line.substring(0, 3)), text.toString());
         parent.replyReceived(reply.text);
         return reply;
      }
      catch(IOException | NumberFormatException ex)
      {
         throw new FtpException(ex.getMessage(), ex);
      }
   }

   /** The reply to the last command. */
   public Reply getReply()
   {
      return reply;
   }

   public Reply getLastReply()
   {
      return reply;
   }

   /**
    * Sends a data transfer command, which the server must accept before the
    * data flows; its final reply is read by completeTransfer.
    */
   void awaitReply(String command) throws FtpException
   {
      execute(command);
      pending = reply.code < 200;
   }

   /** Reads the final reply of the running data transfer. */
   void completeTransfer() throws FtpException
   {
      dataSocket = null;
      if (pending)
      {
         pending = false;
         if (!readReply().isPositive())
         {
            throw new FtpException(reply.text, reply.code);
         }
      }
   }

   /** Ends a TLS negotiation with the protection buffer size. */
   void completeNegotiation() throws FtpException
   {
      execute("PBSZ 0");
   }

   /** Sets the data channel protection level: 'P' private, 'C' clear. */
   void setProtection(char level) throws FtpException
   {
      execute("PROT " + level);
      dataSecure = level == 'P';
   }

   void setDataProtection(char level) throws FtpException
   {
      setProtection(level);
   }

   boolean isDataSecure()
   {
      return dataSecure;
   }

   /** Logs in with the user, password and, when asked for, the account. */
   void login(String user, String password, String account) throws FtpException
   {
      Reply r = execute("USER " + user);
      if (r.code == 331)
      {
         r = execute("PASS " + password);
      }
      if (r.code == 332)
      {
         execute("ACCT " + account);
      }
   }

   /**
    * Called once a data socket is opened or has failed: when it failed after
    * its command, the server's final reply is read to keep the channel in step.
    */
   void release()
   {
      if (dataSocket == null && pending)
      {
         pending = false;
         try
         {
            readReply();
         }
         catch(FtpException ignored)
         {
         }
      }
   }

   /** Closes the data socket of the running transfer, if any. */
   void abort()
   {
      Socket s = dataSocket;
      if (s != null)
      {
         try
         {
            s.close();
         }
         catch(IOException ignored)
         {
         }
      }
   }

   void close()
   {
      try
      {
         if (socket != null)
         {
            socket.close();
         }
      }
      catch(IOException ignored)
      {
      }
   }

   String getHost()
   {
      return host != null ? host : config.getHost();
   }

   //--------------------------------------------------------------------------
   // Helpers of the data connections
   //--------------------------------------------------------------------------

   static Socket wrapSocket(CallbackListener channel, Socket socket,
         boolean clientMode) throws IOException
   {
      SSLSocket ssl = (SSLSocket)channel.parent.getSslContext().getSocketFactory()
            .createSocket(socket, channel.config.getHost(), channel.config.getPort(), true);
      ssl.setUseClientMode(clientMode);
      if (channel.protocols != null)
      {
         ssl.setEnabledProtocols(channel.protocols);
      }
      return ssl;
   }

   static void attachSocket(CallbackListener channel, Socket socket)
   {
      channel.dataSocket = socket;
   }

   static InputStream getInput(CallbackListener channel) throws IOException
   {
      return channel.socket.getInputStream();
   }

   static OutputStream getOutput(CallbackListener channel) throws IOException
   {
      return channel.socket.getOutputStream();
   }

   static Logger2 getLogger(CallbackListener channel)
   {
      return channel.logger;
   }

   /** Data connections go to this host from now on. */
   static void attachHost(CallbackListener channel, String host)
   {
      channel.host = host;
   }

   //--------------------------------------------------------------------------
   // Data Members
   //--------------------------------------------------------------------------

   final RemoteSession parent;
   private final Config config;
   private final String[] protocols;
   private final Logger2 logger;
   private Socket socket;
   private BufferedReader in;
   private Writer out;
   private Reply reply;
   private boolean pending;
   private boolean dataSecure;
   private volatile Socket dataSocket;
   private String host;
}
