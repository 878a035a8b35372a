/*
 * Posts a multipart form instead of url-encoded fields. The method doubles as the command, and the
 * body comes from the form, so the inherited buildGetUrl computes Content-Length from the
 * multipart bytes.
 */
package com.elrorio.inet.ftp;

import com.elrorio.inet.encoding.MimePart;

import java.util.Enumeration;

/** A multipart form request: the parts, one of which may carry a file, posted with a command. */
public class FtpRequest extends HttpRequest {
   private final MimePart form;

   public FtpRequest(String url, String command, MimePart form) {
      super(url, command);
      this.form = form;
   }

   public String getCommand() {
      return getMethod();
   }

   @SuppressWarnings("unchecked")
   public Enumeration<MimePart> getParts() {
      return form.getParts();
   }

   public boolean isFileUpload() {
      // True as soon as any part has a file; an empty form gives false.
      for (Enumeration<MimePart> e = getParts(); e.hasMoreElements(); ) {
         if (e.nextElement().getFile() != null)
            return true;
      }
      return false;
   }

   @Override
   public byte[] getBody() {
      try {
         // Checked failures from serializing the form surface as IllegalStateException, since
         // getBody declares none.
         return form.toByteArray();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}
