/*
 * Negotiates TLS on the control session by sending AUTH TLS, which requires an absent or positive
 * reply, then running the base negotiate and completing the session's negotiation. The protection
 * level is set to P, and if the server refuses, it falls back to C. Unlike SslNegotiation, a
 * failure in completeNegotiation propagates to the caller. One shared instance serves all
 * sessions.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FtpException;

/**
 * Handle TLS negotiation
 */
class TlsNegotiation extends BaseTransferHandler
{
   //-------------------------------------------------------------------------
   // Constructors
   //-------------------------------------------------------------------------

   private TlsNegotiation()
   {
   }

   /**
    * The constructor is private, so this is the only instance.
    */
   static final TlsNegotiation INSTANCE = new TlsNegotiation();

   //-------------------------------------------------------------------------
   // Implementation
   //-------------------------------------------------------------------------

   @Override
   public void negotiate(CallbackListener session, String user, String password, 
         String account) throws FtpException
   {
      session.sendCommand("AUTH TLS");
      Reply reply = session.getReply();
      
      // A null reply lets negotiation continue; any reply that is not positive aborts before
      // super.negotiate runs.
      if ((reply != null) && !session.getReply().isPositive())
      {
         throw new FtpException(REJECTED_MESSAGE);
      }
      
      super.negotiate(session, user, password, account);
         
      session.completeNegotiation();
      
      try
      {
         session.setProtection('P');
      }
      catch(FtpException ftpe)
      {
         // If setting C also fails, that FtpException propagates to the caller.
         session.setProtection('C');
      }
   }

   /**
    * Reveals a string kept scrambled in the class file
    */
   private static String decode(String encoded)
   {
      final int[] keys = { 104, 5, 21, 102, 120 };
      char[] chars = encoded.toCharArray();

      for (int i = 0; i < chars.length; i++)
      {
         // Each character is XORed with the key at its index modulo five, so index 9 uses keys[4],
         // which is 120.
         chars[i] = (char)(chars[i] ^ keys[i % keys.length]);
      }

      return new String(chars).intern();
   }

   //-------------------------------------------------------------------------
   // Data Members
   //-------------------------------------------------------------------------

   private static final String COMMAND = decode("");
   private static final String REJECTED_MESSAGE = decode("");
}
