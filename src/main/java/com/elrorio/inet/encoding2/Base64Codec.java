/*
 * Converts bytes to lines of text and back. Each encoded line starts with one character giving how
 * many bytes the line carries, then four characters for every three bytes, then the platform line
 * separator. The alphabet maps the values 0 to 63 onto consecutive characters starting at code 32,
 * and decodeTable inverts that map. encode writes full lines of 45 bytes and one last line with
 * the rest; decode reads each line's count character and rebuilds exactly that many bytes.
 */
package com.elrorio.inet.encoding2;

public class Base64Codec implements BinaryTextCodec {

    private static char[] alphabet;
    /**
     * Indexed by character code. Characters outside the alphabet map to 0, and characters at code
     * 128 or above would index past the end of the table.
     */
    private static byte[] decodeTable;
    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                unscramble(""),
                unscramble(""),
                unscramble(""),
                unscramble("")
        };

        alphabet = new char[64];

        for(int i =0; i < alphabet.length; i++){
            alphabet[i] = (char) (i + 32);
        }

        decodeTable = new byte[128];
        for (int i = 0; i < alphabet.length; i++)
            decodeTable[alphabet[i]] = (byte) i;
    }

    // Reverses the XOR scrambling of the string constants.
    private static String unscramble(String scrambled) {
        // Each character is XORed with a key picked by its position modulo 5, so the key pattern
        // repeats every five characters and applying the method twice returns the input.
        char[] chars = scrambled.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // implements the BinaryTextCodec interface

    public char[] encode(byte[] in) {
        if (in == null)
            return null;
        if (in.length == 0)
            return new char[0];

        int lineLength = 45;
        char[] separator = System.getProperty("line.separator", "").toCharArray();

        // Sized exactly: four characters per started group of three bytes, plus one count
        // character and one separator per line. For 50 bytes and a one-character separator: 17
        // groups give 68, two lines add 2 * 2, total 72.
        char[] out = new char[
                (in.length + 2) / 3 * 4 +
                        (in.length + lineLength - 1) / lineLength * (separator.length + 1)];
        int i = 0, j = 0, le = 0;

        // full lines: length character, encoded groups, line separator
        while (i + lineLength < in.length) {
            // The strict comparison sends a remainder of exactly 45 bytes to the last line, so
            // that line always carries 1 to 45 bytes.
            out[j++] = alphabet[lineLength];
            le = i + lineLength;

            while (i < le) {
                // Bytes are sign-extended to int, so every shift is masked. The first character
                // takes the top six bits of byte 0, the second the low two bits of byte 0 and top
                // four of byte 1, the third the low four of byte 1 and top two of byte 2, and the
                // fourth the low six of byte 2.
                out[j++] = alphabet[in[i] >>> 2 & 0x3F];
                out[j++] = alphabet[in[i + 1] >>> 4 & 0xF | in[i] << 4 & 0x3F];
                out[j++] = alphabet[in[i + 2] >>> 6 & 3 | in[i + 1] << 2 & 0x3F];
                out[j++] = alphabet[in[i + 2] & 0x3F];
                i += 3;
            }

            for (int li = 0; li < separator.length; li++)
                out[j++] = separator[li];
        }

        // last line: length of the remaining bytes, then the padded groups
        out[j++] = alphabet[in.length - i];

        while (i < in.length) {
            if (i + 3 <= in.length) {
                out[j++] = alphabet[in[i] >>> 2 & 0x3F];
                out[j++] = alphabet[in[i + 1] >>> 4 & 0xF | in[i] << 4 & 0x3F];
                out[j++] = alphabet[in[i + 2] >>> 6 & 3 | in[i + 1] << 2 & 0x3F];
                out[j++] = alphabet[in[i + 2] & 0x3F];
                i += 3;
            } else if (i < in.length - 1) {
                out[j++] = alphabet[in[i] >>> 2 & 0x3f];
                out[j++] = alphabet[in[i + 1] >>> 4 & 0x0f | in[i] << 4 & 0x3f];
                out[j++] = alphabet[in[i + 1] << 2 & 0x3f];
                out[j++] = alphabet[0];
                i += 2;
            } else if (i < in.length) {
                out[j++] = alphabet[in[i] >>> 2 & 0x3f];
                out[j++] = alphabet[in[i] << 4 & 0x3f];
                out[j++] = alphabet[0];
                out[j++] = alphabet[0];
                i += 1;
            }
        }

        for (int li = 0; li < separator.length; li++)
            out[j++] = separator[li];

        // Consistency check that the size formula above matched the characters actually written.
        if (j != out.length)
            throw new Error(STRINGS[3] + out.length + STRINGS[2] + j + STRINGS[1]);

        return out;
    }

    public byte[] decode(char[] in) {
        if (in == null)
            return null;
        // Upper bound, since count characters and separators also take up input; the result is
        // trimmed to final_len at the end.
        byte[] out = new byte[in.length / 4 * 3];

        int final_len = 0;
        int j = 0;

        for (int i = 0; i < in.length; ) {
            // final_len is a running total over all lines, so it is compared with j as an absolute
            // position in out.
            final_len += decodeTable[in[i++]];
            // Decodes full groups while at least three of the line's bytes are still owed.
            while (j + 2 < final_len) {
                byte b0 = decodeTable[in[i]];
                byte b1 = decodeTable[in[i + 1]];
                byte b2 = decodeTable[in[i + 2]];
                byte b3 = decodeTable[in[i + 3]];

                out[j++] = (byte) (b0 << 2 & 0xFF | b1 >>> 4 & 3);
                out[j++] = (byte) (b1 << 4 & 0xFF | b2 >>> 2 & 0xF);
                out[j++] = (byte) (b2 << 6 & 0xFF | b3 & 0x3F);
                i += 4;
            }
            // One or two leftover bytes come from the same final group, which is why i is not
            // advanced here.
            if (j < final_len) {
                byte b0 = decodeTable[in[i]];
                byte b1 = decodeTable[in[i + 1]];

                out[j++] = (byte) (b0 << 2 & 0xFF | b1 >>> 4 & 3);
            }
            if (j < final_len) {
                byte b1 = decodeTable[in[i + 1]];
                byte b2 = decodeTable[in[i + 2]];

                out[j++] = (byte) (b1 << 4 & 0xFF | b2 >>> 2 & 0xF);
            }
            // skip the rest of the line, then the line break
            while (i < in.length && in[i] != '\r' && in[i] != '\n')
                ++i;
            while (i < in.length && (in[i] == '\r' || in[i] == '\n'))
                ++i;
        }

        byte[] result = new byte[final_len];
        System.arraycopy(out, 0, result, 0, final_len);
        return result;
    }
}
