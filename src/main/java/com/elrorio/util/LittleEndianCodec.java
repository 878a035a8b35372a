/*
 * Converts primitive values to and from bytes in little-endian order, with the least significant
 * byte at the lowest index, mirroring the big-endian codec method for method. readFloat,
 * readDouble, writeFloat and writeDouble go through the int and long versions using raw IEEE bit
 * patterns. Writers return the array they were given. Each call needs offset plus the value's
 * width to fit inside the array.
 */
package com.elrorio.util;

import com.elrorio.inet.client.core.common.Options;

public class LittleEndianCodec implements ByteCodec {

    /**
     * Shared instance; the class keeps no instance fields.
     */
    public static ByteCodec instance = new LittleEndianCodec();

    /**
     * With Assertions.state at 0, any nonzero byte is true; otherwise only bit 0 counts.
     */
    public boolean readBoolean(byte[] buf, int offset) {
        byte b = buf[offset];
        if (Assertions.state == 0) {
            b = b != 0 ? (byte) 1 : 0;
        }
        return (b & 0x01) != 0;
    }

    public char readChar(byte[] buf, int offset) {
        // Bytes 0x41 0x00 read as 0x0041, because the first byte is the low one.
        return (char) ((buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8);
    }

    public short readShort(byte[] buf, int offset) {
        return (short) ((buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8);
    }

    public int readInt(byte[] buf, int offset) {
        // Bytes 78 56 34 12 read back as 0x12345678; each & 0xFF keeps a negative byte from
        // sign-extending into the higher bytes.
        return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8 | (buf[offset + 2] & 0xFF) << 16 | (buf[offset + 3] & 0xFF) << 24;
    }

    public long readLong(byte[] buf, int offset) {
        int state = Assertions.state;
        // The 0xFFL masks make shifts of 32 and over act on a long, instead of wrapping modulo 32
        // as an int shift would.
        long l = (buf[offset] & 0xFFL) | (buf[offset + 1] & 0xFFL) << 8 | (buf[offset + 2] & 0xFFL) << 16 | (buf[offset + 3] & 0xFFL) << 24l | (buf[offset + 4] & 0xFFL) << 32l
                | (buf[offset + 5] & 0xFFL) << 40l | (buf[offset + 6] & 0xFFL) << 48l | (buf[offset + 7] & 0xFFL) << 56l;
        if (state != 0) {
            Options.flag = !Options.flag;
        }
        return l;
    }

    public float readFloat(byte[] buf, int offset) {
        return Float.intBitsToFloat(readInt(buf, offset));
    }

    public double readDouble(byte[] buf, int i) {
        return Double.longBitsToDouble(readLong(buf, i));
    }

    public byte[] writeBoolean(boolean b, byte[] buf, int offset) {
        int i;
        if (Assertions.state != 0) {
            i = b ? 1 : 0;
        } else {
            i = b ? 1 : 0;
        }

        buf[offset] = (byte) i;
        return buf;
    }

    public byte[] writeChar(char c, byte[] buf, int offset) {
        buf[offset] = (byte) c;
        buf[offset + 1] = (byte) (c >>> 8);
        return buf;
    }

    public byte[] writeShort(short s, byte[] b, int offset) {
        b[offset] = (byte) s;
        // Shifting the short widens it to int first, but the cast keeps only the low byte of each
        // result, so the sign bits do not matter.
        b[offset + 1] = (byte) (s >>> 8);
        return b;
    }

    public byte[] writeInt(int i, byte[] b, int offset) {
        b[offset] = (byte) i;
        b[offset + 1] = (byte) (i >>> 8);
        b[offset + 2] = (byte) (i >>> 16);
        b[offset + 3] = (byte) (i >>> 24);
        return b;
    }

    public byte[] writeLong(long l, byte[] b, int offset) {
        b[offset] = (byte) l;
        b[offset + 1] = (byte) (l >>> 8);
        b[offset + 2] = (byte) (l >>> 16);
        b[offset + 3] = (byte) (l >>> 24);
        // Bytes 4 onward carry the upper 32 bits; for -1L all eight bytes become 0xFF.
        b[offset + 4] = (byte) (l >>> 32);
        b[offset + 5] = (byte) (l >>> 40);
        b[offset + 6] = (byte) (l >>> 48);
        b[offset + 7] = (byte) (l >>> 56);
        return b;
    }

    public byte[] writeFloat(float f, byte[] b, int offset) {
        return writeInt(Float.floatToIntBits(f), b, offset);
    }

    public byte[] writeDouble(double d, byte[] b, int offset) {
        return writeLong(Double.doubleToLongBits(d), b, offset);
    }
}
