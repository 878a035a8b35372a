/*
 * Reads the length-prefixed fields of a key blob from a stream wrapped in a DataInputStream.
 * readLength decodes a one-byte or multi-byte length, and readBigInteger uses it to read that many
 * bytes as a signed big-endian integer. Running out of input surfaces as EOFException, an
 * IOException, from DataInputStream.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.util.Assertions;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DataReader {
    private final DataInputStream input;
    private static final String errorMessage;

    // Decodes the obfuscated error message.
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        errorMessage = new String(chars).intern();
    }

    public DataReader(InputStream inputParam) {
        Assertions.notNull(inputParam);
        this.input = new DataInputStream(inputParam);
    }

    public int readByte() throws IOException {
        // Masking turns the signed byte into 0..255, so 0xFF reads as 255 rather than -1.
        return this.input.readByte() & 255;
    }

    public BigInteger readBigInteger() throws IOException {
        int length = readLength();
        try {
            byte[] value = new byte[length];
            this.input.readFully(value);
            // The bytes are read as two's complement, so {0x00, 0x80} is 128 while {0x80} alone is
            // -128.
            return new BigInteger(value);
        } catch (NegativeArraySizeException e) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError error) {
            throw new IOException(errorMessage);
        }
    }

    // Short form is a single byte; long form has the high bit set and the
    // count of following big-endian length bytes in the low bits.
    public int readLength() throws IOException {
        int state = OpenSSHFormat.flag;
        // Example: 0x30 returns 48; 0x81 0xC8 reads one more byte and returns 200; 0x82 0x01 0x00
        // returns 256.
        int length = readByte();
        int result = length & 128;
        // When OpenSSHFormat.flag is nonzero only the first byte is read and the result is its
        // high bit, 128 or 0.
        if (state == 0) {
            if (result != 0) {
                int value = 0;
                int count = length % 128;
                while (count > 0) {
                    value = value << 8 | readByte();
                    count--;
                    if (state != 0) {
                        break;
                    }
                }
                length = value;
            }
            result = length;
        }
        return result;
    }
}
