/*
 * Declares paired read and write operations for each primitive type at an offset in a byte array,
 * leaving the byte order to implementations. Each write returns a byte array, so calls can be
 * chained, and reads take the same offsets as the matching writes.
 */
package com.elrorio.util;

/** Reads and writes primitive values in a byte order. */
public interface ByteCodec {

    boolean readBoolean(byte[] buf, int offset);

    char readChar(byte[] buf, int offset);

    short readShort(byte[] buf, int offset);

    int readInt(byte[] buf, int offset);

    long readLong(byte[] buf, int offset);

    float readFloat(byte[] buf, int offset);

    double readDouble(byte[] buf, int offset);

    byte[] writeBoolean(boolean b, byte[] buf, int offset);

    byte[] writeChar(char c, byte[] buf, int offset);

    byte[] writeShort(short s, byte[] buf, int offset);

    byte[] writeInt(int i, byte[] buf, int offset);

    byte[] writeLong(long l, byte[] buf, int offset);

    byte[] writeFloat(float f, byte[] buf, int offset);

    byte[] writeDouble(double d, byte[] buf, int offset);
}
