/*
 * Holds the payload of an SFTP data reply (type 103) in its own byte array. Every construction
 * path ends in the three-argument constructor, which copies the bytes, so the packet never shares
 * the caller's array. readFrom reads the id and the payload and sets the id through a private
 * constructor. writeTo emits the superclass header followed by the payload as an SSH string.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpData extends SftpPacket {

   public static final int TYPE = 103;
   private final byte[] data;
   private static final String label;


   public static SftpPacket readFrom(InputStream input, String encoding) throws IOException {
      long id = SshUint32.readLongFrom(input);
      byte[] data = SshString.readValue(input);
      return new SshFxpData(id, data);
   }

   private SshFxpData(long id, byte[] data) {
      this(data);
      this.setId(id);
   }

   public SshFxpData(byte[] data) {
      this(data, 0, data.length);
   }

   /**
    * Copies len bytes starting at start. A negative len fails when the array is allocated, and a
    * range past the end of data makes System.arraycopy throw, so start + len must not exceed
    * data.length.
    */
   public SshFxpData(byte[] data, int start, int len) {
      super(103);
      this.data = new byte[len];
      System.arraycopy(data, start, this.data, 0, this.data.length);
   }

   public byte[] getData() {
      return this.data;
   }

   @Override
   public void writeTo(OutputStream output, String encoding) throws IOException {
      super.writeTo(output, encoding);
      SshString.writeValue(this.data, output);
   }

   @Override
   public String toString() {
      return label;
   }

   // decodes the XOR-masked label
   static {
      char[] chars = "".toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 36;
            break;
         case 1:
            key = 82;
            break;
         case 2:
            key = 111;
            break;
         case 3:
            key = 6;
            break;
         default:
            key = 82;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      label = (new String(chars)).intern();
   }
}
