package com.elrorio.inet.sync;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.transfer.FtpException;
import com.elrorio.util.Logger2;

import javax.net.ssl.SSLContext;

/**
 * How a session secures and uses its control channel: the base opens it in
 * clear, turns it into TLS and logs in; subclasses add the commands of their
 * mode around these steps.
 */
abstract class BaseTransferHandler
{
   BaseTransferHandler()
   {
      this(null);
   }

   BaseTransferHandler(HandlerContext context)
   {
      this.context = context;
   }

   public CallbackListener openSession(RemoteSession parent, Config config,
         SSLContext context, String protocols[], Logger2 logger) throws FtpException
   {
      return CallbackListener.create(parent, config, null, protocols, logger);
   }

   public void negotiate(CallbackListener session, String user, String password,
         String account) throws FtpException
   {
      if (!session.isSecure())
      {
         try
         {
            session.secure();
         }
         catch(java.io.IOException ioe)
         {
            throw new FtpException(ioe.getMessage(), ioe);
         }
      }
      session.login(user, password, account);
   }

   /** Transfers the local file with the command (such as a store or a retrieve). */
   public void transferIfAllowed(CallbackListener listener, String command,
         String localDirectory, String remoteFilename) throws FtpException
   {
      listener.parent.transferFile(command, localDirectory, remoteFilename);
   }

   final HandlerContext context;
}
