/*
 * Adapts the block-level core to a byte-stream digest. Bytes pass through an Md5Buffer that holds
 * the same core. finish pads, writes the four chaining words little-endian into a 16-byte array,
 * then resets both buffer and core so the object can take a new message. All per-message state
 * lives in the buffer and the core, so one instance serves one message stream at a time.
 */
package com.elrorio.crypto;

import com.elrorio.util.ByteCodec;
import com.elrorio.util.LittleEndianCodec;
import com.elrorio.util.Preconditions;

public class Md5Digest implements Digest
{
    /**
     * Returned by getBlockLength and also used as the byte size of the array finish returns.
     */
    private static final int blockLength = 16;
    private static final ByteCodec codec;

    private final Md5Core core;
    private final Md5Buffer buffer;

    public static Md5Digest create()
    {
        return new Md5Digest(new Md5Core());
    }

    public Md5Digest(Md5Core core)
    {
        Preconditions.checkNotNull(core);
        this.core = core;
        // The buffer receives this same core instance, so the bytes it accepts drive this object's
        // chaining words.
        buffer = new Md5Buffer(this.core);
    }

    public Md5Digest()
    {
        this(new Md5Core());
    }

    public int getBlockLength()
    {
        return blockLength;
    }

    /**
     * Both the buffer and the core are cleared, so neither leftover bytes nor chaining words carry
     * into the next message.
     */
    public Digest reset()
    {
        buffer.reset();
        core.reset();
        return this;
    }

    public Digest update(byte value)
    {
        buffer.update(value);
        return this;
    }

    public Digest update(byte[] values)
    {
        // A null array throws NullPointerException here, on values.length.
        return update(values, 0, values.length);
    }

    public Digest update(byte[] values, int offset, int length)
    {
        buffer.update(values, offset, length);
        return this;
    }

    public byte[] finish()
    {
        // Padding comes before the words are read. Each word is written least-significant byte
        // first at offsets 0, 4, 8 and 12.
        buffer.pad();
        byte[] code = new byte[blockLength];
        codec.writeInt(core.getStateA(), code, 0);
        codec.writeInt(core.getStateB(), code, 4);
        codec.writeInt(core.getStateC(), code, 8);
        codec.writeInt(core.getStateD(), code, 12);
        // The reset happens after the words are copied out, so later updates start a new message.
        reset();
        return code;
    }

    public byte[] digest(byte[] view)
    {
        return digest(view, 0, view.length);
    }

    public byte[] digest(byte[] view, int offset, int length)
    {
        update(view, offset, length);
        return finish();
    }

    public String toString()
    {
        return strings[1] + core + strings[0] + buffer + '}';
    }

    static
    {
        codec = new LittleEndianCodec();
    }

    /**
     * When true, Md5Core.processBlock toggles Options.flag once per processed block.
     */
    public static boolean verbose;
    private static final String[] strings;

    static
    {
        String[] obfuscationLocalVar = new String[2];
        obfuscationLocalVar[0] = "".intern();
        obfuscationLocalVar[1] = "".intern();
        strings = obfuscationLocalVar;
    }
}
