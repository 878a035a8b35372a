/*
 * Compression named "none": the whole-array update returns its input as is, while the ranged
 * update returns a new copy of the requested slice.
 */
package com.elrorio.inet.ssh.transport.compression;

public final class NullCompression extends Compression {
    public static final String ALGORITHM = "none";

    public NullCompression() {
        super(ALGORITHM);
    }

    @Override
    public byte[] update(byte[] data) {
        // The caller's own array is returned, so later writes to it also show up in the result.
        return data;
    }

    @Override
    public byte[] update(byte[] data, int start, int length) {

        // A negative length throws NegativeArraySizeException, and a range that runs past data
        // makes arraycopy throw IndexOutOfBoundsException.
        byte[] ret = new byte[length];

        System.arraycopy(data, start, ret, 0, ret.length);

        return ret;
    }

    // Restores an obfuscated string literal by XOR with a repeating 5-char key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
