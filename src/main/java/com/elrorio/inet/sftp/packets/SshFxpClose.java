/*
 * Represents an SFTP close request (type 4) that names an open handle as raw bytes. readFrom reads
 * the request id and the handle, then builds the packet through a private constructor that also
 * sets the id. writeTo emits the superclass header and then the handle as an SSH string, in the
 * same order. accept hands the packet to a PacketDispatcher, which runs onSshFxpClose and returns
 * its reply packet.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpClose extends SftpPacket implements Dispatchable {

   public static final int TYPE = 4;
   private final byte[] handle;
   private static final String[] labels;


   public static SftpPacket readFrom(InputStream input, String encoding) throws IOException {
      long id = SshUint32.readLongFrom(input);
      byte[] handle = SshString.readValue(input);
      return new SshFxpClose(id, handle);
   }

   /**
    * Only readFrom uses this constructor, so parsed packets keep the id received from the stream.
    */
   private SshFxpClose(long id, byte[] handle) {
      this(handle);
      this.setId(id);
   }

   public SshFxpClose(byte[] handle) {
      super(4);
      Assertions.notNull(handle);
      // The handle array is stored as given, not copied, so later changes by the caller show
      // through getHandle and writeTo.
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

   public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
      Assertions.notNull(dispatcher);
      return dispatcher.onSshFxpClose(this);
   }

   @Override
   public String toString() {
      boolean flag = SftpFileAttributes.controlFlag;
      StringBuffer buffer = new StringBuffer(labels[1]);
      buffer.append(labels[0]);

      // Handle bytes print as signed decimals separated by single spaces, e.g. {1, -2, 3} gives 1
      // -2 3. When SftpFileAttributes.controlFlag is set, only the first byte is appended and the
      // loop stops. An empty handle leaves just the two labels.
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
               key = 49;
               break;
            case 1:
               key = 93;
               break;
            case 2:
               key = 72;
               break;
            case 3:
               key = 74;
               break;
            default:
               key = 60;
            }

            chars[i] = (char)(chars[i] ^ key);
         }

         decoded[n] = (new String(chars)).intern();
      }

      labels = decoded;
   }
}
