/*
 * Checked exception for failed requests, with or without a cause.
 */
package com.elrorio.inet.ftp;

/** A failed HTTP request. */
public class FtpException extends Exception {

   public FtpException(String message) {
      super(message);
   }

   public FtpException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * Returns an FtpException unchanged; any other exception is wrapped with its own message and
    * kept as the cause.
    */
   public static FtpException wrap(Exception e) {
      return e instanceof FtpException ? (FtpException) e : new FtpException(e.getMessage(), e);
   }
}
