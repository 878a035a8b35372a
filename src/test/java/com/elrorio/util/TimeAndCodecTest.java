/*
 * Checks TimeSpan unit conversions and ordering, the TimePeriod and Duration helpers, Stopwatch
 * timing, and both ByteCodec byte orders. Each codec round trip writes a value into a shared
 * 8-byte array and reads it back from the array that the write returns.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeAndCodecTest {

    @Test
    void timeSpansConvertToMilliseconds() {
        // Base units are milliseconds by these checks: 2 minutes gives 2 × 60 × 1000 = 120000.
        assertEquals(120000L, TimeSpan.minutes(2).toBaseUnits());
        assertEquals(7200000L, TimeSpan.hours(2).toBaseUnits());
        assertEquals(3000L, TimeSpan.seconds(3).toBaseUnits());
        // Kilo units are thousands of base units, so 45 gives 45000.
        assertEquals(45000L, TimeSpan.fromKiloUnits(45).toBaseUnits());
        assertEquals(45L, TimeSpan.fromBaseUnits(45).toBaseUnits());
        assertTrue(TimeSpan.seconds(61).compareTo(TimeSpan.minutes(1)) > 0);
        // compareTo compares lengths, not the units used: 60000 ms equals one minute.
        assertEquals(0, TimeSpan.millis(60000).compareTo(TimeSpan.minutes(1)));
        assertEquals(600000L, TimePeriod.ofMinutes(10).toMillis());
        assertEquals(30000L, Duration.ofSeconds(30).toMillis());
    }

    @Test
    void stopwatchMeasuresFromItsStart() throws Exception {
        // A start 5 seconds in the past must give at least 5000 elapsed; only a lower bound is
        // checked, since scheduling can add time.
        assertTrue(new Stopwatch(System.currentTimeMillis() - 5000).elapsed() >= 5000);
        Stopwatch watch = new Stopwatch();
        Thread.sleep(20);
        assertTrue(watch.elapsed() >= 20);
    }

    @Test
    void endianCodecsWriteThenReadEachType() {
        for (ByteCodec codec : new ByteCodec[] {BigEndianCodec.instance, LittleEndianCodec.instance}) {
            byte[] b = new byte[8];
            assertEquals(true, codec.readBoolean(codec.writeBoolean(true, b, 0), 0));
            // The writes overlap in one array, but each value is read back before the next write,
            // and the offsets keep every value inside the 8 bytes.
            assertEquals('\u20ac', codec.readChar(codec.writeChar('\u20ac', b, 1), 1));
            assertEquals((short) -2, codec.readShort(codec.writeShort((short) -2, b, 2), 2));
            assertEquals(0x89abcdef, codec.readInt(codec.writeInt(0x89abcdef, b, 4), 4));
            assertEquals(0x0123456789abcdefL, codec.readLong(codec.writeLong(0x0123456789abcdefL, b, 0), 0));
            assertEquals(-1.5f, codec.readFloat(codec.writeFloat(-1.5f, b, 0), 0));
            assertEquals(Math.PI, codec.readDouble(codec.writeDouble(Math.PI, b, 0), 0));
        }
        // 0x01020304 written big-endian starts with its high byte 1, and written little-endian
        // starts with its low byte 4.
        byte[] big = BigEndianCodec.instance.writeInt(0x01020304, new byte[4], 0);
        byte[] little = LittleEndianCodec.instance.writeInt(0x01020304, new byte[4], 0);
        assertEquals(1, big[0]);
        assertEquals(4, little[0]);
        assertEquals(0x0102030405060708L, BigEndianCodec.instance.readLong(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0));
        // Reading the same eight bytes in each order gives mirror-image longs.
        assertEquals(0x0807060504030201L, LittleEndianCodec.instance.readLong(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0));
    }
}
