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
            byte[] bArr = new byte[this.stream.readInt()];
            this.stream.readFully(bArr);
            return bArr;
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
        int readInt = (readInt() + 7) / 8;
        if (readInt == 0) {
            return new BigInteger(new byte[1]);
        }
        try {
            byte[] bArr = new byte[readInt];
            this.stream.readFully(bArr);
            return new BigInteger(padLeadingZero(bArr));
        } catch (NegativeArraySizeException e) {
            throw new IOException(MSG);
        } catch (OutOfMemoryError e) {
            throw new IOException(MSG);
        }
    }

    // Prepends a zero byte when the high bit is set so the value is read as positive.
    private byte[] padLeadingZero(byte[] bArr) {
        if (bArr.length < 1) {
            return bArr;
        }
        if (bArr[0] >= 0) {
            return bArr;
        }
        byte[] bArr2 = new byte[(bArr.length + 1)];
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        return bArr2;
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
