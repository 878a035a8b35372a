package com.elrorio.inet.ftp;

/** The connection to a request's URL is closed. */
public class DisconnectedEvent extends ConnectedEvent {

   public DisconnectedEvent(Object source, String url) {
      super(source, url);
   }
}
