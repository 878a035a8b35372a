/*
 * Models an SFTP fsetstat request (type 10), which applies new attributes to a file named by an
 * open handle. readFrom reads the id, the handle and then the attributes. writeTo writes the
 * superclass header, the handle as an SSH string and then the attributes, in that same order, so
 * the two stay symmetric. accept passes the packet to onSshFxpFsetstat on the dispatcher and
 * returns its reply.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFsetstat extends SftpPacket implements Dispatchable {

   public static final int TYPE = 10;
   private final byte[] handle;
   private final SftpFileAttributes attrs;
   private static final String[] labels;


   public static SftpPacket readFrom(InputStream input, String encoding) throws IOException {
      long id = SshUint32.readLongFrom(input);
      byte[] handle = SshString.readValue(input);
      SftpFileAttributes attrs = SftpFileAttributes.readFrom(input, encoding);
      // The public constructor takes no id, so the id is set on the returned packet after
      // construction.
      SftpPacket result = new SshFxpFsetstat(handle, attrs);
      result.setId(id);
      return result;
   }

   public SshFxpFsetstat(byte[] handle, SftpFileAttributes attrs) {
      super(10);
      Assertions.notNull(handle);
      Assertions.notNull(attrs);
      // Both references are kept as passed; neither the handle array nor the attributes object is
      // copied.
      this.handle = handle;
      this.attrs = attrs;
   }

   public byte[] getHandle() {
      return this.handle;
   }

   public SftpFileAttributes getAttrs() {
      return this.attrs;
   }

   @Override
   public void writeTo(OutputStream output, String encoding) throws IOException {
      super.writeTo(output, encoding);
      SshString.writeValue(this.handle, output);
      this.attrs.writeTo(output, encoding);
   }

   public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
      Assertions.notNull(dispatcher);
      return dispatcher.onSshFxpFsetstat(this);
   }

   @Override
   public String toString() {
      boolean flag = SftpFileAttributes.controlFlag;
      StringBuffer buffer = new StringBuffer();
      buffer.append(labels[1]);
      buffer.append(labels[0]);

      // Prints the handle bytes as space-separated signed decimals, then the third label and the
      // attributes. When SftpFileAttributes.controlFlag is true, the method returns right after
      // the first byte, so neither labels[2] nor the attributes appear. For an empty handle the
      // loop does nothing and the attributes are still appended.
      for(int i = 0; i < this.handle.length; ++i) {
         buffer.append(this.handle[i]);
         if(!flag && i < this.handle.length - 1) {
            buffer.append(' ');
         }

         if(flag) {
            return buffer.toString();
         }
      }

      buffer.append(labels[2]).append(this.attrs);
      return buffer.toString();
   }

   // decodes the XOR-masked labels
   static {
      String[] masked = {"", "", ""};
      String[] decoded = new String[masked.length];
      for(int n = 0; n < masked.length; ++n) {
         char[] chars = masked[n].toCharArray();
         for(int i = 0; i < chars.length; ++i) {
            int key;
            switch(i % 5) {
            case 0:
               key = 17;
               break;
            case 1:
               key = 57;
               break;
            case 2:
               key = 85;
               break;
            case 3:
               key = 2;
               break;
            default:
               key = 116;
            }

            chars[i] = (char)(chars[i] ^ key);
         }

         decoded[n] = (new String(chars)).intern();
      }

      labels = decoded;
   }
}
