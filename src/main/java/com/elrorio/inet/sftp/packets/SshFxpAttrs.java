/*
 * Carries file attributes as an SFTP reply packet of type 105, the code the SFTP protocol uses for
 * an attributes response. readFrom parses the request id and then the attributes, and writeTo
 * emits the superclass header followed by the attributes, so the two must keep the same field
 * order. The attributes object is held by reference and returned unchanged by getAttrs.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpAttrs extends SftpPacket {

   public static final int TYPE = 105;
   private final SftpFileAttributes attrs;
   private static final String label;


   /**
    * Reads the request id first and then the attributes with the given encoding. The id is set on
    * the new packet afterwards because the public constructor takes none.
    */
   public static SftpPacket readFrom(InputStream input, String encoding) throws IOException {
      long id = SshUint32.readLongFrom(input);
      SftpFileAttributes attrs = SftpFileAttributes.readFrom(input, encoding);
      SftpPacket result = new SshFxpAttrs(attrs);
      result.setId(id);
      return result;
   }

   public SshFxpAttrs(SftpFileAttributes attrs) {
      super(105);
      Assertions.notNull(attrs);
      this.attrs = attrs;
   }

   public SftpFileAttributes getAttrs() {
      return this.attrs;
   }

   @Override
   public void writeTo(OutputStream output, String encoding) throws IOException {
      super.writeTo(output, encoding);
      this.attrs.writeTo(output, encoding);
   }

   @Override
   public String toString() {
      return label + this.attrs;
   }

   // decodes the XOR-masked label
   static {
      char[] chars = "".toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 115;
            break;
         case 1:
            key = 10;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 71;
            break;
         default:
            key = 24;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      label = (new String(chars)).intern();
   }
}
