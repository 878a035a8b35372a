/*
 * Converts primitive values to and from bytes in big-endian order, with the most significant byte
 * at the lowest index, reading from or writing into a caller-supplied array at a given offset.
 * Floating-point values travel as their raw int or long bit patterns, so readFloat and readDouble
 * reuse readInt and readLong, and the float and double writers reuse writeInt and writeLong. Each
 * writer returns the same array it was given. Every method needs the array to hold the value's
 * full width from the offset on, or the array access throws.
 */
package com.elrorio.util;

import com.elrorio.inet.client.core.common.Options;

public class BigEndianCodec implements ByteCodec {

    /**
     * Shared instance; the class keeps no instance fields, so one object can serve all callers.
     */
    public static ByteCodec instance = new BigEndianCodec();

    /**
     * While Assertions.state is 0, any nonzero byte reads as true; otherwise only the lowest bit
     * decides, so 0x02 reads as false.
     */
    public boolean readBoolean(byte[] buf, int offset) {
        byte b = buf[offset];
        if (Assertions.state == 0) {
            b = b != 0 ? (byte) 1 : 0;
        }
        return (b & 0x01) != 0;
    }

    public char readChar(byte[] buf, int offset) {
        // Masking each byte with 0xFF stops sign extension: byte 0xFE alone would widen to
        // 0xFFFFFFFE and fill the high byte with ones.
        return (char) (((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
    }

    public short readShort(byte[] b, int offset) {
        // Bytes 0xFF 0xFE give 0xFFFE, which the cast turns into -2.
        return (short) (((b[offset] & 0xFF) << 8) | ((b[offset + 1]) & 0xFF));
    }

    public int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
    }

    public long readLong(byte[] buf, int offset) {
        int state = Assertions.state;
        // The 0xFFL masks make each shift a long shift; with an int mask, a shift of 56 would be
        // taken modulo 32.
        long l = (buf[offset] & 0xFFL) << 56 | (buf[offset + 1] & 0xFFL) << 48 | (buf[offset + 2] & 0xFFL) << 40 | (buf[offset + 3] & 0xFFL) << 32
                | (buf[offset + 4] & 0xFFL) << 24 | (buf[offset + 5] & 0xFFL) << 16 | (buf[offset + 6] & 0xFFL) << 8 | (buf[offset + 7] & 0xFFL);
        if (Options.flag) {
            state++;
            Assertions.state = state;
        }
        return l;
    }

    public float readFloat(byte[] b, int offset) {
        return Float.intBitsToFloat(readInt(b, offset));
    }

    public double readDouble(byte[] b, int offset) {
        return Double.longBitsToDouble(readLong(b, offset));
    }

    /**
     * Writes 1 for true and 0 for false into a single byte, whatever Assertions.state holds.
     */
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
        buf[offset] = (byte) (c >>> 8);
        buf[offset + 1] = (byte) c;
        return buf;
    }

    public byte[] writeShort(short s, byte[] buf, int offset) {
        buf[offset] = (byte) (s >>> 8);
        buf[(offset + 1)] = (byte) s;
        return buf;
    }

    public byte[] writeInt(int i, byte[] buf, int offset) {
        // For 0x12345678 this stores 12 34 56 78 at offset through offset+3.
        buf[offset] = (byte) (i >>> 24);
        buf[(offset + 1)] = (byte) (i >>> 16);
        buf[(offset + 2)] = (byte) (i >>> 8);
        buf[(offset + 3)] = (byte) i;
        return buf;
    }

    public byte[] writeLong(long l, byte[] buf, int offset) {
        buf[offset] = (byte) (l >>> 56);
        buf[offset + 1] = (byte) (l >>> 48);
        buf[offset + 2] = (byte) (l >>> 40);
        buf[offset + 3] = (byte) (l >>> 32);
        buf[offset + 4] = (byte) (l >>> 24);
        buf[offset + 5] = (byte) (l >>> 16);
        buf[offset + 6] = (byte) (l >>> 8);
        buf[offset + 7] = (byte) l;
        return buf;
    }

    public byte[] writeFloat(float f, byte[] b, int offset) {
        // Float.floatToIntBits maps every NaN to one canonical pattern, so any NaN reads back as
        // the canonical NaN.
        return writeInt(Float.floatToIntBits(f), b, offset);
    }

    public byte[] writeDouble(double d, byte[] b, int offset) {
        return writeLong(Double.doubleToLongBits(d), b, offset);
    }
}
