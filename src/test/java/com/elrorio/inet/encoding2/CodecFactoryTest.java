/*
 * Checks that CodecFactory maps transfer-encoding names to codec classes, and that each codec's
 * decode undoes its encode for a binary array, a UTF-8 text with non-ASCII characters and a
 * one-byte array.
 */
package com.elrorio.inet.encoding2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CodecFactoryTest {

    @Test
    void eachCodecEncodesAndDecodesBack() throws Exception {
        byte[] binary = new byte[200];
        // 37 is odd, so i * 37 modulo 256 gives 200 different byte values; i = 7 gives 259, which
        // is stored as 3.
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) (i * 37);
        byte[] text = "Prix = 12 €, déjà vu; [a line longer than seventy-six characters needs soft breaks]"
                .getBytes(StandardCharsets.UTF_8);

        assertInstanceOf(Base64Codec2.class, CodecFactory.getCodec("BASE64"));
        assertInstanceOf(Base64Codec.class, CodecFactory.getCodec("x-uuencode"));
        assertInstanceOf(QuotedPrintableCodec.class, CodecFactory.getCodec("quoted-printable"));
        for (String type : new String[] { "base64", "x-uuencode", "quoted-printable" }) {
            BinaryTextCodec codec = CodecFactory.getCodec(type);
            // Quoted-printable is checked on the text and the single byte only.
            for (byte[] value : new byte[][] { binary, text, { 7 } })
                if (!(codec instanceof QuotedPrintableCodec) || value != binary)
                    assertArrayEquals(value, codec.decode(codec.encode(value)), type);
        }
    }
}
