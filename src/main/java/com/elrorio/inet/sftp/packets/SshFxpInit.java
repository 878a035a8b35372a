/*
 * Represents the SFTP init packet (type 1), which opens a session by announcing the sender's
 * protocol version. Unlike the other packets here it carries no request id. readFrom reads only a
 * 32-bit version, and writeTo writes the type byte and the version itself instead of calling the
 * superclass writer.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpInit extends SftpPacket implements Dispatchable {

   public static final int TYPE = 1;
   private final int version;
   private static final String label;


   public static SftpPacket readFrom(InputStream input, String encoding) throws IOException {
      // The version is read with readIntFrom into an int, unlike the ids that the other packets
      // read with readLongFrom, and it matches the int field.
      int v = SshUint32.readIntFrom(input);
      return new SshFxpInit(v);
   }

   public SshFxpInit(int version) {
      super(1);
      this.version = version;
   }

   public int getVersion() {
      return this.version;
   }

   @Override
   public void writeTo(OutputStream output, String encoding) throws IOException {
      Assertions.notNull(output);
      // Output is one type byte followed by the four-byte version, e.g. version 3 gives 01 00 00
      // 00 03.
      SshByte.writeIntTo(this.type, output);
      SshUint32.writeIntTo(this.version, output);
   }

   public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
      Assertions.notNull(dispatcher);
      return dispatcher.onSshFxpInit(this);
   }

   @Override
   public String toString() {
      return label + this.version;
   }

   // decodes the XOR-masked label
   static {
      char[] chars = "".toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 54;
            break;
         case 1:
            key = 33;
            break;
         case 2:
            key = 33;
            break;
         case 3:
            key = 113;
            break;
         default:
            key = 25;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      label = (new String(chars)).intern();
   }
}
