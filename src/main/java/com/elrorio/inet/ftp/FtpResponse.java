package com.elrorio.inet.ftp;

/** An HTTP response: its body, and the status code and text of its status line. */
public class FtpResponse {
   private final byte[] data;
   private int replyCode = -1;
   private String replyText;

   public FtpResponse(byte[] data) {
      this.data = data;
   }

   public byte[] getData() {
      return data;
   }

   public String getBody() {
      return new String(data);
   }

   public int getStatus() {
      return replyCode;
   }

   public void setReplyCode(int replyCode) {
      this.replyCode = replyCode;
   }

   public String getReplyText() {
      return replyText;
   }

   public void setReplyText(String replyText) {
      this.replyText = replyText;
   }
}
