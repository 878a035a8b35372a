/*
 * Parses a fixed multipart message with MimePart and checks its headers, its preamble and the
 * decoded bodies of its quoted-printable and base64 parts. It then covers header removal, a
 * malformed header line and the no-argument constructors. Header lookups use a different letter
 * case from the message, so names must match without regard to case.
 */
package com.elrorio.inet.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.inet.mail.FileAttachmentMessage;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class MimePartTest {

    /**
     * Lines end in CRLF; the Content-Type header is folded onto a second line, the preamble sits
     * before the first XYZ delimiter, and the closing delimiter ends with two dashes.
     */
    private static final String MESSAGE = "Subject: Report\r\n"
            + "Content-Type: multipart/mixed;\r\n boundary=\"XYZ\"\r\n"
            + "\r\n"
            + "preamble\r\n"
            + "--XYZ\r\n"
            + "Content-Type: text/plain; charset=UTF-8\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "caf=C3=A9 =3D ok\r\n"
            + "--XYZ\r\n"
            + "Content-Type: application/octet-stream; name=\"d.bin\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "AAEC/w==\r\n"
            + "--XYZ--\r\n";

    @Test
    void parsesMultipartMessage() throws Exception {
        MimePart message = new MimePart(MESSAGE.getBytes(StandardCharsets.US_ASCII));

        assertEquals("Report", message.getHeaderValue("subject"));
        ParameterizedHeader type = message.getHeader("Content-Type");
        assertEquals("multipart/mixed", type.getValue());
        assertEquals("XYZ", type.getParameter("boundary").getQuotedValue());
        // The message's own body is the preamble, with the line break before the delimiter left
        // out.
        assertEquals("preamble", new String(message.getBody(), StandardCharsets.US_ASCII));
        assertEquals(2, Collections.list(message.getParts()).size());

        MimePart text = message.getPart(0);
        assertEquals("UTF-8", text.getHeader("content-type").getParameter("charset").getQuotedValue());
        // =C3=A9 is the UTF-8 encoding of é and =3D an equals sign, so the decoded text is café =
        // ok, with no trailing line break.
        assertEquals("café = ok", new String(text.getBody(), StandardCharsets.UTF_8));

        MimePart data = message.getPart(1);
        assertEquals("d.bin", data.getHeader("Content-Type").getParameter("name").getQuotedValue());
        // The base64 body must decode to the four bytes 0, 1, 2 and 255.
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, data.getBody());
    }

    @Test
    void aRemovedHeaderIsGone() throws Exception {
        MimePart message = new MimePart(MESSAGE.getBytes(StandardCharsets.US_ASCII));
        message.removeHeader("Subject");
        assertNull(message.getHeader("subject"));
    }

    @Test
    void aHeaderLineWithoutAColonFailsTheParse() {
        // Subject Report has no colon, so the constructor fails with HeaderException.
        assertThrows(HeaderException.class, () -> new MimePart("Subject Report\r\nTo: a@b\r\n\r\nbody\r\n".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void buildingPartsIsRefusedByTheLicenceCheck() {
        // Both no-argument constructors throw a RuntimeException.
        assertThrows(RuntimeException.class, MimePart::new);
        assertThrows(RuntimeException.class, FileAttachmentMessage::new);
    }
}
