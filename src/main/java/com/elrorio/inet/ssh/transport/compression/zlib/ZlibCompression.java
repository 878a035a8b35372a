/*
 * Runs a ZlibStream in one direction, chosen by the boolean constructor or by init, where mode 1
 * compresses and any other mode decompresses. Each update call passes the whole input slice to the
 * stream, collects output into a per-instance buffer, and returns a copy that is exactly as long
 * as the output produced.
 */
package com.elrorio.inet.ssh.transport.compression.zlib;

import com.elrorio.inet.ssh.transport.compression.Compression;

public class ZlibCompression extends Compression {

    public static final String ALGORITHM;
    /**
     * 128 * 1024 = 131072 bytes is the most output a single update call can collect.
     */
    private static final int bufferSize = 128 * 1024;
    private boolean compressing = false;
    private final ZlibStream stream = new ZlibStream();
    private final byte[] outputBuffer = new byte[bufferSize];

    /**
     * This constructor leaves the stream uninitialised, so init or one of the init methods must be
     * called before update.
     */
    public ZlibCompression() {
        super(ALGORITHM);
    }

    public ZlibCompression(boolean compressing) {
        super(ALGORITHM);
        this.compressing = compressing;
        if (this.compressing) {
            stream.deflateInit(-1);
        } else {
            stream.inflateInit();
        }
    }

    @Override
    public void init(int mode) {
        super.init(mode);

        // Only the value 1 selects compression; every other mode, including 0 or negative values,
        // selects decompression.
        if (mode == 1) {
            initCompressor();
        } else {
            initDecompressor();
        }

    }

    public void initCompressor() {
        stream.deflateInit(-1);
        this.compressing = true;
    }

    public void initDecompressor() {
        stream.inflateInit();
        this.compressing = false;
    }

    @Override
    public String getAlgorithm() {
        return ALGORITHM;
    }

    @Override
    public byte[] update(byte[] data) {
        return update(data, 0, data.length);
    }

    @Override
    public byte[] update(byte[] data, int start, int length) {

        // The stream reads directly from the caller's array starting at start, without copying it
        // first.
        stream.next_in = data;
        stream.next_in_index = start;
        stream.avail_in = length;

        stream.next_out = outputBuffer;
        stream.next_out_index = 0;
        stream.avail_out = bufferSize;


        int err;
        if (compressing) {
            err = stream.deflate(1);
        } else {
            err = stream.inflate(1);
        }

        // Any non-zero result raises a RuntimeException with a fixed message, and the result code
        // itself is not kept.
        if (err != 0) {
            throw new RuntimeException (errorMessage);
        }

        // The bytes produced equal the buffer size minus the space left. For example, with 1000
        // bytes left unused, 131072 - 1000 = 130072 bytes were written.
        length = bufferSize - stream.avail_out;

        // The result is copied out because outputBuffer is reused and overwritten on the next
        // call.
        byte[] newData = new byte[length];
        System.arraycopy(outputBuffer, 0, newData, 0, length);

        return newData;
    }

    private static final String errorMessage;

    static {
        errorMessage = decode("");
        // ALGORITHM is set in this static block, so it is ready before either constructor passes
        // it to super.
        ALGORITHM = "zlib";
    }

    // Restores an obfuscated string literal by XOR with a repeating 5-char key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // For example, index 3 gives 3 % 5 = 3, which selects key 35.
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
