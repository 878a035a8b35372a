/*
 * Performs one HTTP exchange through HttpURLConnection and packs the status code, status message
 * and body into an FtpResponse. Every failure is rethrown through FtpException.wrap.
 */
package com.elrorio.inet.request;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpResponse;
import com.elrorio.inet.ftp.HttpRequest;
import com.elrorio.util.IoUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends an HTTP or HTTPS form request through the platform's URL connection. */
public class RequestSender {

   public FtpResponse send(HttpRequest request) throws FtpException {
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
         connection.setRequestMethod(request.getMethod());
         byte[] body = request.getBody();
         // The output stream is opened only for a non-empty body, so a request with an empty body
         // sends none.
         if (body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
               out.write(body);
            }
         }
         int code = connection.getResponseCode();
         // At status 400 and above the body comes from the error stream, which can be null. An
         // empty byte array is used in that case.
         InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
         FtpResponse response = new FtpResponse(in == null ? new byte[0] : IoUtils.readAllBytes(in));
         response.setReplyCode(code);
         response.setReplyText(connection.getResponseMessage());
         return response;
      } catch (Exception e) {
         throw FtpException.wrap(e);
      }
   }
}
