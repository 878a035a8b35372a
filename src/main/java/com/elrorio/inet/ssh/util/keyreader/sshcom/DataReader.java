/*
 * Parses big-endian binary fields from a stream: 32-bit ints, length-prefixed byte strings
 * (optionally decoded as UTF-8 text), and multiple-precision integers whose length prefix counts
 * bits. Every read consumes bytes from one shared DataInputStream, so callers must call the
 * methods in the order the fields appear. Bad lengths surface as IOException instead of array or
 * memory errors, and a stream that ends early raises EOFException from readFully.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.util.Assertions;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DataReader {
    private static final String CHAR_SET;
    private static final String MSG;
    private final DataInputStream stream;

    public DataReader(InputStream inputStream) {
        Assertions.notNull(inputStream);
        this.stream = new DataInputStream(inputStream);
    }

    public int readInt() throws IOException {
        return this.stream.readInt();
    }

    public byte[] readStringAsByteArray() throws IOException {
        try {
            // The 4-byte prefix is the byte count. A negative count throws
            // NegativeArraySizeException and a huge one may throw OutOfMemoryError; both become an
            // IOException carrying MSG.
            byte[] bytes = new byte[this.stream.readInt()];
            this.stream.readFully(bytes);
            return bytes;
        } catch (NegativeArraySizeException e) {
            throw new IOException(MSG);
        } catch (OutOfMemoryError e) {
            throw new IOException(MSG);
        }
    }

    public String readString() throws IOException {
        return new String(readStringAsByteArray(), CHAR_SET);
    }

    public BigInteger readMpint() throws IOException {
        // the length prefix is given in bits
        int length = (readInt() + 7) / 8;
        if (length == 0) {
            // A one-byte zero array yields BigInteger zero without reading any more bytes.
            return new BigInteger(new byte[1]);
        }
        try {
            byte[] bytes = new byte[length];
            this.stream.readFully(bytes);
            // For example, the single byte 0x80 becomes 0x00 0x80 and is read as 128, not -128.
            return new BigInteger(padLeadingZero(bytes));
        } catch (NegativeArraySizeException e) {
            throw new IOException(MSG);
        } catch (OutOfMemoryError e) {
            throw new IOException(MSG);
        }
    }

    // Prepends a zero byte when the high bit is set so the value is read as positive.
    private byte[] padLeadingZero(byte[] bytes) {
        if (bytes.length < 1) {
            return bytes;
        }
        if (bytes[0] >= 0) {
            return bytes;
        }
        byte[] padded = new byte[(bytes.length + 1)];
        System.arraycopy(bytes, 0, padded, 1, bytes.length);
        return padded;
    }

    static {
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 9;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        MSG = new String(charArray).intern();
        char[] charArray2 = "".toCharArray();
        for (int i2 = 0; i2 < charArray2.length; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 9;
                    break;
            }
            charArray2[i2] = (char) (charArray2[i2] ^ key);
        }
        CHAR_SET = "UTF-8";
    }
}
