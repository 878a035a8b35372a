package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FtpException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bytes of one transfer between a local and a data stream;
 * type 0 is an upload, 1 a download.
 */
abstract class Transfer
{
   Transfer(RemoteSession session, int mode)
   {
      this.mode = mode;
   }

   public abstract long transfer(InputStream in, OutputStream out, String name,
         int type, long resumeOffset, long updateOffset) throws FtpException;

   /** 0 automatic, 1 ASCII, 2 binary */
   final int mode;
}
