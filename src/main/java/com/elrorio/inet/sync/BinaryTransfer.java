/*
 * Copies a transfer's bytes unchanged from one stream to the other, firing a progress event on the
 * session after every read, and returns the number of bytes copied.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FtpException;
import com.elrorio.inet.transfer.ProgressEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bytes unchanged.
 */
class BinaryTransfer extends Transfer
{
   public BinaryTransfer(RemoteSession session)
   {
      super(session, 2);
      this.session = session;
   }

   @Override
   public long transfer(InputStream in, OutputStream out, String name,
         int type, long resumeOffset, long updateOffset) throws FtpException
   {
      try
      {
         // The buffer takes the session's size but at least 1024 bytes, so a zero or negative
         // setting still gives 1024.
         byte[] buffer = new byte[Math.max(session.getBufferSize(), 1024)];
         String localPath = RemoteSession.getLocalName(session);
         long count = 0;
         int n;

         // The loop ends at end of stream, and also before the next read once the session reports
         // text mode.
         while (!RemoteSession.isTextMode(session) && (n = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, n);
            count += n;
            // The progress position is the running count plus updateOffset; e.g. 200 bytes copied
            // with an offset of 300 report 500.
            session.fire(new ProgressEvent(this, name, localPath, type,
                  count + updateOffset, n, session.totalSize));
         }

         out.flush();
         return count;
      }
      catch(IOException ioe)
      {
         throw new FtpException(ioe.getMessage(), ioe);
      }
   }

   final RemoteSession session;
}
