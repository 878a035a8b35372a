package com.elrorio.crypto;

import com.elrorio.util.LittleEndianCodec;

/** Collects input into 64-byte blocks for {@link Md5Core} and pads the last one. */
class Md5Buffer {

    private final Md5Core core;
    private final byte[] block = new byte[Md5Core.blockWords * 4];
    private final int[] words = new int[Md5Core.blockWords];
    private int filled;
    private long total;

    Md5Buffer(Md5Core core) {
        this.core = core;
    }

    void reset() {
        filled = 0;
        total = 0;
    }

    void update(byte value) {
        block[filled++] = value;
        total++;
        if (filled == block.length) {
            flush();
        }
    }

    void update(byte[] values, int offset, int length) {
        for (int i = 0; i < length; i++) {
            update(values[offset + i]);
        }
    }

    /** Appends 0x80, zeros and the message length in bits, processing the last block(s). */
    void pad() {
        long bits = total * 8;
        update((byte) 0x80);
        while (filled != block.length - 8) {
            update((byte) 0);
        }
        LittleEndianCodec.instance.writeLong(bits, block, filled);
        filled = block.length;
        flush();
    }

    private void flush() {
        for (int i = 0; i < words.length; i++) {
            words[i] = LittleEndianCodec.instance.readInt(block, i * 4);
        }
        core.processBlock(words);
        filled = 0;
    }
}
