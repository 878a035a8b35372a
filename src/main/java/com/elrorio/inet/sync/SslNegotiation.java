/*
 * Negotiates a secured control session without sending an AUTH command: the reply already on the
 * session must be absent or positive, then the base negotiate runs. After that, the session
 * completes its negotiation and asks for protection level P, and any FtpException from those two
 * steps is swallowed. openSession builds the session through CallbackListener.create. One shared
 * instance serves every session, because the class holds no per-session state.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.transfer.FtpException;
import com.elrorio.util.Logger2;

import javax.net.ssl.SSLContext;

/**
 * Handle SSL negotiation
 */
class SslNegotiation extends BaseTransferHandler
{
   //-------------------------------------------------------------------------
   // Constructors
   //-------------------------------------------------------------------------

   private SslNegotiation()
   {
   }

   /**
    * The constructor is private, so this is the only instance.
    */
   static final SslNegotiation INSTANCE = new SslNegotiation();

   //-------------------------------------------------------------------------
   // Implementation
   //-------------------------------------------------------------------------

   @Override
   public void negotiate(CallbackListener session, String user, String password, 
         String account) throws FtpException
   {
      Reply reply = session.getReply();
      
      // A null reply passes; a reply that is not positive stops negotiation before super.negotiate
      // runs.
      if ((reply != null) && !session.getReply().isPositive())
      {
         throw new FtpException(REJECTED_MESSAGE);
      }
      
      super.negotiate(session, user, password, account);
         
      try
      {
         // If completeNegotiation throws, setProtection is skipped, and the session stays at
         // whatever protection it had.
         session.completeNegotiation();
         session.setProtection('P');
      }
      catch(FtpException ftpe){}
   }
   
   @Override
   public CallbackListener openSession(RemoteSession parent, Config config, 
         SSLContext context, String protocols[], Logger2 logger) throws FtpException
   {
      // Only delegates, so the session's behaviour comes from the config, SSL context and protocol
      // list passed in.
      return CallbackListener.create(parent, config, context, protocols, logger);
   }

   /**
    * Reveals a string kept scrambled in the class file
    */
   private static String decode(String encoded)
   {
      final int[] keys = { 10, 66, 115, 90, 58 };
      char[] chars = encoded.toCharArray();

      for (int i = 0; i < chars.length; i++)
      {
         // Each character is XORed with the key at its index modulo five, so index 5 wraps back to
         // keys[0], which is 10.
         chars[i] = (char)(chars[i] ^ keys[i % keys.length]);
      }

      return new String(chars).intern();
   }

   //-------------------------------------------------------------------------
   // Data Members
   //-------------------------------------------------------------------------

   private static final String REJECTED_MESSAGE = decode("");
}
