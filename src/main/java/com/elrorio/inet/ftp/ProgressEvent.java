/*
 * Reports the bytes moved so far for a URL. Because it subclasses ConnectedEvent, a listener
 * testing instanceof ConnectedEvent also matches it, so that listener should test for
 * ProgressEvent first.
 */
package com.elrorio.inet.ftp;

/** Bytes moved so far; direction 1 is sent, 0 received. */
public class ProgressEvent extends ConnectedEvent {
   private final long transferred;
   private final int direction;

   public ProgressEvent(Object source, String url, long transferred, int direction) {
      super(source, url);
      this.transferred = transferred;
      this.direction = direction;
   }

   public long getTransferred() {
      return transferred;
   }

   public int getDirection() {
      return direction;
   }
}
