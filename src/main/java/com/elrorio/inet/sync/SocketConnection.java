/*
 * Opens the data socket for a transfer through a Config endpoint, wraps it in SSL and completes
 * the handshake when the secure flag is set, then attaches it to the channel. The connected flag
 * fixes the order: when false, the channel waits for a reply before the socket is opened, and when
 * true, it waits after the socket is attached. If opening fails on a host other than primary, the
 * owner is told of the primary host and one retry is made there with the same port and timeout.
 * The channel is released whether connect succeeds or fails.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.transfer.FtpException;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Initialises and establishes a data socket connection
 */
class SocketConnection implements SocketFactory
{
   //-------------------------------------------------------------------------
   // Constructors
   //-------------------------------------------------------------------------

   public SocketConnection(CallbackListener channel, CallbackListener owner,
      String host, String primary, int port, int timeout, boolean secondary,
      boolean tertiary)
   {
      this.channel = channel;
      this.connected = false;
      this.owner = owner;
      // Holds the host, port and timeout used by openSocket; the other constructor adds proxy
      // settings.
      endpoint = new Config(host, port, timeout);
      secure = secondary;
      this.primary = primary;
      // Overwrites the false set above; true moves the reply wait in connect to after the socket
      // is attached.
      connected = tertiary;
   }

   public SocketConnection(CallbackListener channel, CallbackListener owner,
         String host, String primary, int port, int timeout, boolean secondary, 
         boolean tertiary, String proxyHost, int proxyPort, String proxyUser, 
         String proxyPassword, String proxyType)
   {
      this.channel = channel;
      this.connected = false;
      this.owner = owner;
      endpoint = new Config(host, port, timeout, proxyHost, proxyPort,
         proxyUser, proxyPassword, proxyType);
      secure = secondary;
      this.primary = primary;
      connected = tertiary;
   }

   //--------------------------------------------------------------------------
   // Interface SocketFactory
   //--------------------------------------------------------------------------

   public Socket connect(String cwd) throws FtpException
   {
      try
      {
         if (!connected)
         {
            // Not yet connected, so the channel waits for the server's reply before any socket is
            // opened.
            channel.awaitReply(cwd);
         }
         
         Socket socket = openSocket();
         
         if (secure)
         {
            // The handshake runs before attachSocket, so the channel only ever receives a socket
            // that has finished negotiating.
            socket = CallbackListener.wrapSocket(channel, socket, true);
            ((SSLSocket)socket).startHandshake();
         }
         
         CallbackListener.attachSocket(channel, socket);

         if (connected)
         {
            channel.awaitReply(cwd);
         }
         
         return socket;
      }
      catch(Exception ex)
      {
         // Every failure is rethrown as FtpException with its message, including an FtpException
         // from openSocket and a ClassCastException from the SSLSocket cast.
         throw new FtpException(ex.getMessage(), ex);
      }
      finally
      {
         // Runs on success and on failure.
         channel.release();
      }
   }

   /**
    * Does nothing, so the socket returned by connect must be closed by its caller.
    */
   public void close()
   {
   }
   
   //--------------------------------------------------------------------------
   // Implementation
   //--------------------------------------------------------------------------
   
   private Socket openSocket() throws FtpException
   {
      try
      {
         // The channel's streams are set on the endpoint before each createSocket, and again at
         // the retry, because that uses a new Config.
         endpoint.setInputStream(CallbackListener.getInput(channel));
         endpoint.setOutputStream(CallbackListener.getOutput(channel));
         return endpoint.createSocket();
      }
      catch(IOException ioe)
      {
         String nat = endpoint.getHost();

         // If the host that failed is already primary, there is nothing to fall back to and the
         // failure is thrown.
         if (!nat.equals(primary))
         {
            CallbackListener.getLogger(channel).info(CONNECT_FAILED
               + endpoint.getHost() + RETRY_WITH + primary);
            CallbackListener.attachHost(owner, primary);
         }
         else
         {
            throw new FtpException(CONNECT_FAILED + endpoint.getHost(), ioe);
         }
         
         try
         {
            // The rebuilt Config keeps only port and timeout, so proxy settings from the longer
            // constructor are not used for the retry.
            endpoint = new Config(primary, endpoint.getPort(), endpoint
                  .getTimeout());
            endpoint.setInputStream(CallbackListener.getInput(channel));
            endpoint.setOutputStream(CallbackListener.getOutput(channel));
            return endpoint.createSocket();
         }
         catch(Exception ex)
         {
            // The message comes from the retry's failure, but the cause attached is the first
            // IOException.
            throw new FtpException(ex.getMessage(), ioe);
         }
      }
   }
   
   /**
    * Takes effect on the next connect call and changes when the reply is awaited.
    */
   public void setConnected(boolean conn)
   {
      connected = conn;
   }

   /**
    * Reveals a string kept scrambled in the class file
    */
   private static String decode(String encoded)
   {
      final int[] keys = { 100, 29, 68, 93, 72 };
      char[] chars = encoded.toCharArray();

      for (int i = 0; i < chars.length; i++)
      {
         // Each character is XORed with the key at its index modulo five, so index 6 uses keys[1],
         // which is 29.
         chars[i] = (char)(chars[i] ^ keys[i % keys.length]);
      }

      return new String(chars).intern();
   }

   //--------------------------------------------------------------------------
   // Data Members
   //--------------------------------------------------------------------------

   private CallbackListener owner;
   private Config endpoint;
   private final boolean secure;
   private String primary;
   private boolean connected;
   final CallbackListener channel;
   private static final String RETRY_WITH = decode("");
   private static final String CONNECT_FAILED = decode("");
}
