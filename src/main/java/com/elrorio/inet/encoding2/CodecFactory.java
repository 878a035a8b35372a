/*
 * Returns a new codec for a case-insensitive encoding name. "base64" and "b" give Base64Codec2,
 * "quoted-printable" and "q" give QuotedPrintableCodec, "x-uuencode" gives Base64Codec, and null
 * or any other name gives null. The only shared state is strings decoded once at class load.
 */
package com.elrorio.inet.encoding2;

public class CodecFactory {

  private static final String strings[] = {
    unscramble(
      (""
      ).toCharArray()
    ), unscramble(
      (""
      ).toCharArray()
    ), unscramble(
      (""
      ).toCharArray()
    )
  };

  private CodecFactory() {
  }

  private static String unscramble (char[] chars) {
    // Uses the same five-position XOR scheme as Base64Codec2, but with different keys.
    for (int i = 0, l = chars.length; i < l; i++)
      chars[i] ^= 0 == i % 5 ? 
                    39 : 1 == i % 5 ? 
                      8 : 2 == i % 5 ? 
                        75 : 3 == i % 5 ? 
                          83 : 124;
    return new String(chars).intern();
  }

  public static BinaryTextCodec getCodec( String type ) {
    boolean flag = Config.flag;
    if ( !flag ) {
      // Lowercasing lets "Base64" or "B" match too; with the flag set, this step and the null
      // check are skipped.
      if ( type == null ) return null;
      else type = type.toLowerCase();
    }
    BinaryTextCodec retVal = null;
    if ( !flag ) {
      if ( type.equals( 
            "base64" )
         ) {
        retVal = new Base64Codec2();
      }
      else if ( !flag ) {
        if ( type.equals( 
              "quoted-printable" )
           ) retVal = new QuotedPrintableCodec();
        else if ( !flag ) {
          if ( type.equals( 
                "x-uuencode" )
             ) retVal = new Base64Codec();
          else if ( !flag ) {
            if ( type.equals( 
                  "b"
               ) ) retVal = new Base64Codec2();
            else if ( !flag ) {
              if ( type.equals( 
                    "q"
                 ) ) retVal = new QuotedPrintableCodec();
              // An unknown name reaches this return with retVal still null.
              return retVal;
            }
          }
        }
      }
    }
    // with the flag set, only the first name is checked
    if ( flag ) {
      if ( type.equals( 
            strings[0] )
         ) retVal = new QuotedPrintableCodec();
    }
    return retVal;
  }
}
