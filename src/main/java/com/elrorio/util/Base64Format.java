/*
 * Converts byte arrays to and from standard Base64 text. Encoding packs every three bytes into
 * four characters from the alphabet table and pads a short final group with '='. The public
 * methods also insert CRLF after every 72 characters. Decoding looks each character up in the
 * codes table, skips any character that does not map to a digit, and rebuilds bytes from a 6-bit
 * accumulator. The static formatData and parseData methods do the work, and the DataFormat
 * instance methods only delegate to them.
 */
package com.elrorio.util;

@SourceMarker
public class Base64Format implements DataFormat {
  /**
   * The first two entries frame the length-mismatch message in decode, and the third is passed
   * with lineLength to Assertions.check in encode.
   */
  private static final String[] strings = {
    decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars(""))
  };
  // 64 digits followed by the padding character at index 64
  private static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
  /**
   * Maps a character code to its 6-bit digit value, or to -1 for any character outside the 64
   * digits, including '=', CR and LF; the static block fills it.
   */
  private static byte[] codes = new byte[256];

  /**
   * Emits four characters per three input bytes, most significant 6 bits first; for input {0x4D}
   * the 24-bit value is 0x4D0000, which gives digits 19 and 16, so the result is "TQ==".
   */
  private static char[] encode(byte[] input, int lineLength) {
    int flag = Assertions.flag;
    Assertions.check(lineLength, 0L, strings[2]);
    int lineCount = 0;
    // The worst case is 4 digits plus CRLF for every group, so 6 slots are reserved per group,
    // rounded up: 5 bytes give (5+2)/3*6 = 12 slots, and only the filled prefix is copied out at
    // the end.
    char[] encoded = new char[(input.length + 2) / 3 * 6];
    int inputIndex = 0;
    int outputIndex = 0;
    int resultLength;
    while (true) {
      if (inputIndex >= input.length) {
        resultLength = outputIndex;
        break;
      }
      if (flag != 0) {
        resultLength = inputIndex + 1;
        break;
      }
      boolean hasNext1 = false;
      boolean hasNext2 = false;
      // Each byte is masked with 255 so a negative Java byte does not sign-extend into the higher
      // bits of the 24-bit group.
      int value = (255 & (int) input[inputIndex]) << 8;
      if (inputIndex + 1 < input.length) {
        value |= 255 & (int) input[inputIndex + 1];
        hasNext1 = true;
      }
      value <<= 8;
      if (inputIndex + 2 < input.length) {
        value |= 255 & (int) input[inputIndex + 2];
        hasNext2 = true;
      }
      // A missing byte leaves zero bits, so its digit slot gets index 64, the padding character,
      // instead of a digit.
      encoded[outputIndex + 3] = alphabet[hasNext2 ? value & 63 : 64];
      value >>= 6;
      encoded[outputIndex + 2] = alphabet[hasNext1 ? value & 63 : 64];
      value >>= 6;
      encoded[outputIndex + 1] = alphabet[value & 63];
      encoded[outputIndex] = alphabet[value >> 6 & 63];
      lineCount += 4;
      // A break is added only when the count equals lineLength exactly, so a length that is not a
      // multiple of 4 never breaks; with 72, each line holds 18 groups, and a trailing CRLF
      // follows when the input fills the last line.
      if (lineCount == lineLength) {
        encoded[outputIndex + 4] = '\r';
        encoded[outputIndex + 5] = '\n';
        outputIndex += 2;
        lineCount = 0;
      }
      inputIndex += 3;
      outputIndex += 4;
    }
    char[] result = new char[resultLength];
    System.arraycopy(encoded, 0, result, 0, outputIndex);
    return result;
  }

  /**
   * Works in two passes: the first counts the characters that map to a digit so the output size is
   * known in advance, and the second feeds those digits into the accumulator, ignoring padding and
   * line breaks wherever they appear.
   */
  private static byte[] decode(char[] input) {
    int flag = Assertions.flag;
    int length = input.length;
    if (flag == 0) {
      for (int i = 0; i < input.length; ++i) {
        // The test for codes above 255 keeps the lookup inside the 256-entry table.
        if (input[i] > '\u00ff' || codes[input[i]] < 0) {
          --length;
        }
      }
    }
    // Every 4 digits yield 3 bytes, a leftover 3 digits yield 2, and a leftover 2 yield 1; for
    // "TQ==" the count is 2, so one byte is allocated.
    int outputLength = length / 4 * 3;
    if (flag == 0) {
      if (length % 4 == 3) {
        outputLength += 2;
      }
      if (length % 4 == 2) {
        ++outputLength;
      }
    } else if (length % 4 == 3) {
      ++outputLength;
    }
    byte[] out = new byte[outputLength];
    int bits = 0;
    int buffer = 0;
    int outputIndex = 0;
    if (flag == 0) {
      for (int i = 0; i < input.length; ++i) {
        int value = input[i] > '\u00ff' ? -1 : (int) codes[input[i]];
        if (value >= 0) {
          // Only the low bits of buffer are read, so bits shifted off the top of the int do no
          // harm, and bits stays below 8 after each emitted byte.
          buffer = buffer << 6 | value;
          bits += 6;
          if (bits >= 8) {
            bits -= 8;
            out[outputIndex++] = (byte) (buffer >> bits & 255);
          }
        }
      }
    }
    if (outputIndex != out.length) {
      throw new RuntimeException(strings[0] + outputIndex + strings[1] + out.length + "");
    }
    return out;
  }

  public static String formatData(byte[] data) {
    return new String(Base64Format.encode(data, 72));
  }

  public static String formatData(byte[] data, int offset, int length) {
    Assertions.check(data, offset, length);
    byte[] temp = new byte[length];
    // Copies the requested slice into its own array so encode can work on a whole array.
    System.arraycopy(data, offset, temp, 0, temp.length);
    return new String(Base64Format.encode(temp, 72));
  }

  public static byte[] parseData(String data) {
    Assertions.check(data);
    return Base64Format.decode(data.toCharArray());
  }

  @Override
  public String format(byte[] data) {
    return Base64Format.formatData(data);
  }

  @Override
  public String format(byte[] data, int offset, int length) {
    return Base64Format.formatData(data, offset, length);
  }

  @Override
  public byte[] parse(String data) {
    return Base64Format.parseData(data);
  }

  static {
    // Every entry starts as invalid before the digit ranges are filled in.
    for (int i = 0; i < 256; ++i) {
      Base64Format.codes[i] = -1;
    }
    for (int c = 65; c <= 90; ++c) {
      Base64Format.codes[c] = (byte)(c - 65);
    }
    for (int c = 97; c <= 122; ++c) {
      Base64Format.codes[c] = (byte)(26 + c - 97);
    }
    for (int c = 48; c <= 57; ++c) {
      Base64Format.codes[c] = (byte)(52 + c - 48);
    }
    // '+' and '/' take the last two digit values, 62 and 63.
    Base64Format.codes[43] = 62;
    Base64Format.codes[47] = 63;
  }

  /**
   * A one-character string has its only char XORed with 0x45; any other string comes back
   * unchanged as a char array.
   */
  private static char[] toChars(String data) {
    char[] chars = data.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x45;
    }
    return chars;
  }

  /**
   * XORs each char in place with a repeating five-char key and returns the interned result.
   */
  private static String decrypt(char[] data) {
    int l = data.length;
    for (int i = 0; l > i; ++i) {
      data[i] = (char)(data[i] ^ new char[]{'&', 'P', 'y', '\u001f', 'E'}[i % 5]);
    }
    return new String(data).intern();
  }
}
