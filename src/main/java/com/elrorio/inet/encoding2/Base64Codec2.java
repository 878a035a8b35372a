/*
 * Converts bytes to Base64 text and back. encode packs up to three bytes into a 24-bit int and
 * reads them out as four 6-bit alphabet indices, with '=' padding and optional CRLF line breaks.
 * decode maps each character through a static 256-entry table and drains a bit accumulator one
 * byte at a time. The table and the message strings are built once in static initialisers, so the
 * only state per instance is the line length that encode reads.
 */
package com.elrorio.inet.encoding2;

public class Base64Codec2 implements BinaryTextCodec {
  /**
   * encode adds CRLF only when the current line's character count equals this value exactly, so
   * the default 72 breaks after every 18 groups, while a value that is not a multiple of 4 never
   * breaks.
   */
  int lineLength = 72;

  /**
   * Index 64 is '=', which encode uses to pad groups that are missing their second or third byte.
   */
  private static char alphabet[] = 
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
  private static byte decodeTable[];
  private static final String strings[] = {
    unscrambleToString(
    unscrambleToChars(
    ""
    )),
    unscrambleToString(
    unscrambleToChars(
    ""
    ))
  };

  static {
    // Every entry starts at -1, meaning "not a Base64 digit", so decode skips such characters,
    // including '=', CR and LF.
    decodeTable = new byte[256];
    int i = 0;
    do {
      if ( i >= 256 ) break;
      decodeTable[i] = (byte) -1;
      i++;
    } while(true);
    for ( i = 65; i <= 90; i++ ) decodeTable[i] = (byte) ( i - 65 );
    for ( i = 97; i <= 122; i++ ) decodeTable[i] = (byte) ( 26 + i - 97 );
    for ( i = 48; i <= 57; i++ ) decodeTable[i] = (byte) ( 52 + i - 48 );
    decodeTable[43] = (byte) 62;
    decodeTable[47] = (byte) 63;
  }

  public Base64Codec2() {
  }

  public char[] encode( byte[] data ) {
    boolean flag = Config.flag;
    // Reserving six chars per three input bytes leaves room for four digits plus a CRLF even at a
    // line length of 4; for example, 4 bytes reserve 12 slots.
    char outputBuffer[] = new char[ ( data.length + 2 ) / 3 * 6 ];
    int j = 0, lineCount = 0, outputCharCount = 0;
    do {
      if ( j >= data.length ) break;
      int temp;
      temp = (0xff & data[j++]) << 8;
      // with the flag set, only an empty block as long as the bytes read so far is returned
      if ( flag ) return new char[j];
      boolean twoBytes = false, threeBytes = false;
      if ( j < data.length ) {
        twoBytes = true;
        temp |= 0xff & data[j++];
      }
      temp <<= 8;
      if ( j < data.length ) {
        threeBytes = true;
        temp |= (0xff & data[j++]);
      }

      // Digits are written right to left. For the two bytes 0x4D 0x61, temp is 0x4D6100, so the
      // slots read 'T', 'W', 'E', and '=' in the last one because there is no third byte.
      outputBuffer[outputCharCount + 3] = alphabet[threeBytes ?
                                                   temp & 0x3f : 64];
      temp >>= 6;
      outputBuffer[outputCharCount + 2] = alphabet[twoBytes ?
                                                   temp & 0x3f : 64];
      temp >>= 6;
      outputBuffer[outputCharCount + 1] = alphabet[temp & 0x3f];
      temp >>= 6;
      outputBuffer[outputCharCount] = alphabet[temp & 0x3f];
      outputCharCount += 4;
      lineCount += 4;
      if ( lineCount == lineLength ) {
        outputBuffer[outputCharCount++] = '\r';
        outputBuffer[outputCharCount++] = '\n';
        lineCount = 0;
      }
    } while( true );
    char retVal[] = new char[outputCharCount];
    System.arraycopy( outputBuffer, 0, retVal, 0, outputCharCount );
    return retVal;
  }

  public byte[] decode( char in[] ) {
    boolean flag = Config.flag;
    // Starts from the full length and subtracts each character above 255 or with a -1 table entry,
    // which leaves the count of real digits.
    int bytesReady = in.length;
    int i = 0;
    do {
      if ( flag || i >= in.length ) break;
      if ( in[i] > 255 ) {
        bytesReady--;
      }
      else if ( decodeTable[in[i]] < 0 ) bytesReady--;
      i++;
    } while( true );
    // Every four digits give three bytes, three leftover digits give two and two give one; "TWE="
    // has 3 digits, so the result holds 2 bytes.
    int resultBlockCount = bytesReady / 4 * 3;
    int rem = bytesReady % 4;
    if ( flag ) {
      if ( rem == 3 ) resultBlockCount++;
    }
    else {
      if ( rem == 3 ) resultBlockCount += 2;
      if ( rem == 2 ) resultBlockCount++;
    }
    byte result[] = new byte[resultBlockCount];
    int temp = 0, encodedByte, bytesGot = 0, index = 0;
    i = 0;
    do {
      if ( flag || i >= in.length ) break;
      encodedByte = in[i] > 255 ? -1 : (int) decodeTable[in[i]];
      if ( encodedByte >= 0 ) {
        // Each digit adds six bits to temp, and once eight or more are pending, the top eight of
        // them form the next byte. Older bits shift off the top of the int without reaching the
        // output.
        bytesGot += 6;
        temp = temp << 6 | encodedByte;
        if ( bytesGot >= 8 ) {
          bytesGot -= 8;
          result[index++] = (byte) (0xff & temp >> bytesGot);
        }
      }
      i++;
    } while( true );
    // Throws an Error, with the written and allocated counts placed around the two strings, when
    // fewer bytes were produced than allocated.
    if ( index != result.length )
      throw new Error( strings[1] + index + strings[0] + result.length + "" );
    return result;
  }

  public void setLineLength( int n ) {
    lineLength = n;
  }

  public int getLineLength() {
    return lineLength;
  }

  /**
   * Only one-character strings change, XORed with 28; longer strings come back unchanged.
   */
  private static char[] unscrambleToChars (String str) {
    char[] result = str.toCharArray();
    if (result.length == 1) result[0] ^= 28;
    return result;
  }

  private static String unscrambleToString (char[] chars) {
    // Each char is XORed with a key that repeats every five positions, and the result is interned.
    for (int i = 0, l = chars.length; i < l; i++)
      chars[i] ^= 0 == i % 5 ? 
                    5 : 1 == i % 5 ? 
                      64 : 2 == i % 5 ? 
                        75 : 3 == i % 5 ? 
                          33 : 28;
    return new String(chars).intern();
  }
}
