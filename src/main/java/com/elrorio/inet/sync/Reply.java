package com.elrorio.inet.sync;

/**
 * A server reply read on the control channel: its code and its full text.
 */
class Reply
{
   Reply(int code, String text)
   {
      this.code = code;
      this.text = text;
   }

   /** A preliminary, completion or intermediate reply (1xx, 2xx, 3xx). */
   public boolean isPositive()
   {
      return code < 400;
   }

   @Override
   public String toString()
   {
      return text;
   }

   final int code;
   final String text;
}
