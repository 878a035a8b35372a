/*
 * Picks text or binary handling for each transfer from the file name. The name is looked up in a
 * MIME type map: a primary type of text selects TextTransfer, and any other result, including a
 * type string that fails to parse, selects BinaryTransfer. A new handler is built on every call
 * and gets all arguments unchanged, so nothing but the session is kept between calls.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FtpException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;

/**
 * When appropriate handle an automatic transfer
 */
class AutoTransfer extends Transfer 
{
   //---------------------------------------------------------------------------
   // Constructors
   //---------------------------------------------------------------------------
   
   public AutoTransfer(RemoteSession session)
   {
      super(session, 0);
      // Kept here as well as in the base, because chooseTransfer passes it to each handler it
      // builds.
      this.session = session;
   }

   //---------------------------------------------------------------------------
   // Transfer
   //---------------------------------------------------------------------------

   @Override
   public long transfer(InputStream in, OutputStream out, String name, int type,
         long resumeOffset, long updateOffset) throws FtpException
   {
      return chooseTransfer(name).transfer(in, out, name, type,
            resumeOffset, updateOffset);
   }

   //---------------------------------------------------------------------------
   // Implementation
   //---------------------------------------------------------------------------

   private Transfer chooseTransfer(String name)
   {
      return isTextType(name) ? new TextTransfer(session) 
         : new BinaryTransfer(session);
   }

   private boolean isTextType(String name)
   {
      String type = new MimetypesFileTypeMap().getContentType(name);

      try
      {
         // For example, a name the map resolves to text/plain has primary type text, so it goes
         // through the line-ending conversion in TextTransfer.
         return new MimeType(type).getPrimaryType().equals("text");
      }
      catch(MimeTypeParseException mtpe){}

      // Reached only when the type string fails to parse, which falls back to a binary transfer.
      return false;
   }

   /**
    * Reveals a string kept scrambled in the class file
    */
   private static String decode(String encoded)
   {
      final int[] keys = { 12, 29, 20, 38, 36 };
      char[] chars = encoded.toCharArray();

      for (int i = 0; i < chars.length; i++)
      {
         // Each character is XORed with the key at its index modulo five, so index 7 uses keys[2],
         // which is 20.
         chars[i] = (char)(chars[i] ^ keys[i % keys.length]);
      }

      return new String(chars).intern();
   }

   //---------------------------------------------------------------------------
   // Data Members
   //---------------------------------------------------------------------------
   
   final RemoteSession session;
   private static final String PRIMARY_TYPE = decode("");
}
