/*
 * Builds an HTTP/1.0 request from a URL, a method and ordered form fields. getBody url-encodes the
 * fields, and buildGetUrl produces the request line and headers. buildGetUrl takes Content-Length
 * from getBody, so a subclass that replaces the body gets a matching length. With a proxy set, the
 * request target is the full URL; otherwise it is only the path.
 */
package com.elrorio.inet.ftp;

import com.elrorio.inet.encoding2.UrlParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** An HTTP request with a url-encoded form body. */
public class HttpRequest {
   public static int initFlag;

   private final String url;
   private final String method;
   private final List<NameValue> entries = new ArrayList<NameValue>();
   private String proxy;
   private int proxyPort;

   public HttpRequest(String url, String method) {
      this.url = url;
      this.method = method;
   }

   public String getUrl() {
      return url;
   }

   public String getMethod() {
      return method;
   }

   /** The proxy host, or null for a direct connection. */
   public String getProxy() {
      return proxy;
   }

   /** The proxy port. */
   public int getTimeout() {
      return proxyPort;
   }

   public void addEntry(NameValue entry) {
      entries.add(entry);
   }

   public void setParameter(String name, String value) {
      // Drops every entry with that name and then appends one, so the parameter ends up once and
      // last; addEntry, by contrast, keeps duplicates.
      entries.removeIf(e -> e.getName().equals(name));
      entries.add(new NameValue(name, value));
   }

   /** The form fields, url-encoded. */
   public byte[] getBody() {
      StringBuilder sb = new StringBuilder();
      try {
         for (NameValue e : entries) {
            // Names and values are encoded as UTF-8, with spaces becoming '+'. Name "a b" with
            // value "x&y" followed by name "c" with "1" gives "a+b=x%26y&c=1".
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getName(), "UTF-8"))
                  .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
         }
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
      // URLEncoder output is ASCII only, so the default charset does not change the bytes.
      return sb.toString().getBytes();
   }

   /** The request line and headers, ending with the blank line. */
   public String buildGetUrl() {
      UrlParser parser = new UrlParser(url);
      String target = proxy != null ? url : parser.getPath();
      // For example, method POST, path /x and body a=1 give "POST /x HTTP/1.0", a Host line and
      // Content-Length: 3, then the blank line.
      return method + " " + target + " HTTP/1.0\r\nHost: " + parser.getHost()
            + "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + getBody().length
            + "\r\n\r\n";
   }
}
