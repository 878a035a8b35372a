package com.elrorio.inet.encoding2;

import java.net.URI;

/** The parts of a URL. */
public class UrlParser {
   private final URI uri;

   public UrlParser(String url) {
      uri = URI.create(url);
   }

   public String getHost() {
      return uri.getHost();
   }

   /** The port, or -1 when the URL names none. */
   public int getPort() {
      return uri.getPort();
   }

   public String getPath() {
      String path = uri.getRawPath();
      return (path == null || path.isEmpty() ? "/" : path) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
   }
}
