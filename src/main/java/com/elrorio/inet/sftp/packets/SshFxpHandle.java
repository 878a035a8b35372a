/*
 * Carries an opaque file handle as an SFTP reply of type 102. readFrom reads the request id and
 * the handle bytes and builds the packet through a private constructor that sets the id. writeTo
 * emits the superclass header followed by the handle as an SSH string. Unlike the request packets
 * beside it, it has no accept method and does not implement Dispatchable.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpHandle extends SftpPacket {

   public static final int TYPE = 102;
   private final byte[] handle;
   private static final String[] labels;


   public static SftpPacket readFrom(InputStream input, String encoding) throws IOException {
      long id = SshUint32.readLongFrom(input);
      byte[] handle = SshString.readValue(input);
      return new SshFxpHandle(id, handle);
   }

   private SshFxpHandle(long id, byte[] handle) {
      this(handle);
      this.setId(id);
   }

   public SshFxpHandle(byte[] handle) {
      super(102);
      Assertions.notNull(handle);
      // The array is kept by reference, so changing it after this call changes what getHandle
      // returns and what writeTo sends.
      this.handle = handle;
   }

   public byte[] getHandle() {
      return this.handle;
   }

   @Override
   public void writeTo(OutputStream output, String encoding) throws IOException {
      super.writeTo(output, encoding);
      SshString.writeValue(this.handle, output);
   }

   @Override
   public String toString() {
      boolean flag = SftpFileAttributes.controlFlag;
      StringBuffer buffer = new StringBuffer(labels[1]);
      buffer.append(labels[0]);

      // Bytes print as signed decimals joined by single spaces, with no space after the last one.
      // If SftpFileAttributes.controlFlag is true, only the first byte is printed.
      for(int i = 0; i < this.handle.length; ++i) {
         buffer.append(this.handle[i]);
         if(!flag && i < this.handle.length - 1) {
            buffer.append(' ');
         }

         if(flag) {
            break;
         }
      }

      return buffer.toString();
   }

   // decodes the XOR-masked labels
   static {
      String[] masked = {"", ""};
      String[] decoded = new String[masked.length];
      for(int n = 0; n < masked.length; ++n) {
         char[] chars = masked[n].toCharArray();
         for(int i = 0; i < chars.length; ++i) {
            int key;
            switch(i % 5) {
            case 0:
               key = 71;
               break;
            case 1:
               key = 23;
               break;
            case 2:
               key = 49;
               break;
            case 3:
               key = 127;
               break;
            default:
               key = 55;
            }

            chars[i] = (char)(chars[i] ^ key);
         }

         decoded[n] = (new String(chars)).intern();
      }

      labels = decoded;
   }
}
