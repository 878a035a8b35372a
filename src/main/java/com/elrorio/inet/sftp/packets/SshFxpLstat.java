/*
 * Represents an SFTP lstat request (type 7), which asks for a path's attributes; in the SFTP
 * protocol lstat does not follow symbolic links. readFrom reads the request id and then the path
 * decoded with the caller's encoding, and sets the id after construction. writeTo emits the
 * superclass header and then the path encoded the same way. accept routes the packet to
 * onSshFxpLstat on the dispatcher.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpLstat extends SftpPacket implements Dispatchable {

   public static final int TYPE = 7;
   private final String path;
   private static final String label;


   public static SftpPacket readFrom(InputStream input, String encoding) throws IOException {
      long id = SshUint32.readLongFrom(input);
      SftpPacket result = new SshFxpLstat(SshString.readValue(input, encoding));
      result.setId(id);
      return result;
   }

   public SshFxpLstat(String path) {
      super(7);
      Assertions.notNull(path);
      this.path = path;
   }

   public String getPath() {
      return this.path;
   }

   @Override
   public void writeTo(OutputStream output, String encoding) throws IOException {
      super.writeTo(output, encoding);
      // The reader and writer must use the same encoding, otherwise a non-ASCII path read back
      // differs from the one written.
      SshString.writeValue(this.path, encoding, output);
   }

   public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
      Assertions.notNull(dispatcher);
      return dispatcher.onSshFxpLstat(this);
   }

   @Override
   public String toString() {
      return label + this.path;
   }

   // decodes the XOR-masked label
   static {
      char[] chars = "".toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 34;
            break;
         case 1:
            key = 125;
            break;
         case 2:
            key = 79;
            break;
         case 3:
            key = 9;
            break;
         default:
            key = 47;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      label = (new String(chars)).intern();
   }
}
