/*
 * Copies a text stream from in to out one byte at a time, replacing line endings and translating
 * every other byte between the session's source and target encodings. Type 0 turns the local line
 * separator into CRLF, and any other type turns CRLF into the local separator. Output builds up in
 * a buffer that is written to out only once the converted count reaches a resume-based position,
 * with a progress event after each write when notification is on. The returned count is bytes
 * written out, not bytes read.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FtpException;
import com.elrorio.inet.transfer.ProgressEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handle a text transfer
 */
class TextTransfer extends Transfer
{
   public TextTransfer(RemoteSession session)
   {
      super(session, 1);
      this.session = session;
   }

   @Override
   public long transfer(InputStream in, OutputStream out, String name,
         int type, long resumeOffset, long updateOffset) throws FtpException
   {
      try
      {
         // Typically "\n" on Unix-like systems and "\r\n" on Windows, which changes how many bytes
         // one line ending produces.
         String local = System.getProperties()
            .getProperty("line.separator");
         long count = 0;
         byte[] source = null;
         byte[] target = null;
         
         // On a system whose separator is "\n", type 0 turns each LF byte into CR LF, so count
         // grows by 2 for every line.
         if (type == 0)
         {
            source = local.getBytes();
            target = "\r\n".getBytes();
         }
         else
         {
            source = "\r\n".getBytes();
            target = local.getBytes();
         }
         
         if (resumeOffset == 0)
         {
            // Only a fresh transfer announces its start; a resumed one skips this event.
            session.fire(new ProgressEvent(session, name,
               RemoteSession.getLocalName(session),
               RemoteSession.getLocalName(session), type, count 
                  + updateOffset, 0L, session.totalSize));
         }          
         
         int index = 0;
         int ch = 0;
         // Output is held in buf until count reaches this mark. With notification on, the mark
         // then moves to count plus the resume offset, so an offset of 4096 writes in chunks of
         // about 4096 bytes, and an offset of 0 writes after every byte.
         long resumePos = RemoteSession.getResumeOffset(session) + count;
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         String localPath = "";
         File localFile = RemoteSession.getLocalFile(session);
         
         if (localFile != null)
         {
            localFile = RemoteSession.getLocalFile(session);
            localPath = localFile.getAbsolutePath();
         }
         
         while ((ch = in.read()) != -1)
         {
            // Stops reading as soon as the session reports text mode, and the rest of the input is
            // left unread.
            if (RemoteSession.isTextMode(session)) 
            {
               break;
            }

            // replace the source sequence by the target sequence, other
            // characters are translated between the encodings
            if (ch == source[index])
            {
               ++index;
               
               if (index == source.length)
               {
                  buf.write(target);
                  count += target.length;
                  index = 0;
               }
            }
            else
            {
               // A broken partial match writes its matched prefix unchanged. The byte that broke
               // it is then written without translation and is not tested as the start of a new
               // match.
               if (index > 0)
               {
                  buf.write(source, 0, index);
                  count += index;
                  index = 0;
               }
               else if (type == 0)
               {
                  ch = RemoteSession.translate(ch,
                     session.getSourceEncoding(),
                     session.getTargetEncoding());
               }
               else
               {
                  ch = RemoteSession.translate(ch,
                     session.getTargetEncoding(), session.getSourceEncoding());
               }
               
               // write(int) keeps only the low eight bits of the translated value.
               buf.write(ch);
               ++count;
            }

            if (count < resumePos)
                continue;

            // The chunk is captured before reset so the event can report its length.
            byte[] buffer = buf.toByteArray();
            out.write(buf.toByteArray());
            out.flush();
            buf.reset();
            
            if (RemoteSession.isNotifyEnabled(session))
            {
               session
                     .fire(new ProgressEvent(this, name, localPath, 
                           type,  count + updateOffset, buffer.length, 
                           session.totalSize));
               resumePos = count + RemoteSession.getResumeOffset(session);
            }
         }

         // Bytes still below the resume mark when input ends are written here.
         byte[] lastBuffer = buf.toByteArray();

         if ((lastBuffer != null) && (lastBuffer.length > 0))
         {
            out.write(lastBuffer);
            buf.reset();
         }
         
         out.flush();
         
         // Always fired, even for a resumed transfer, and reports only the final leftover chunk.
         session.fire(new ProgressEvent(this, name, name, 
               localPath, type, count + updateOffset, lastBuffer.length,
               session.totalSize));
         return count;
      }
      catch(IOException ioe)
      {
         // Read and write failures reach the caller as FtpException, with the IOException as
         // cause.
         throw new FtpException(ioe.getMessage(), ioe);
      }
   }

   /**
    * Reveals a string kept scrambled in the class file
    */
   private static String decode(String encoded)
   {
      final int[] keys = { 25, 51, 84, 4, 76 };
      char[] chars = encoded.toCharArray();

      for (int i = 0; i < chars.length; i++)
      {
         // Each character is XORed with the key at its index modulo five, so index 8 uses keys[3],
         // which is 4.
         chars[i] = (char)(chars[i] ^ keys[i % keys.length]);
      }

      return new String(chars).intern();
   }

   final RemoteSession session;
   private static final String REMOTE_SEQUENCE = decode("");
   private static final String LOCAL_PROPERTY = decode("");
}
