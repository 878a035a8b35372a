package com.elrorio.inet.ftp;

import java.util.EventObject;

/** The connection to a request's URL is open. */
public class ConnectedEvent extends EventObject {
   private final String url;

   public ConnectedEvent(Object source, String url) {
      super(source);
      this.url = url;
   }

   public String getUrl() {
      return url;
   }
}
