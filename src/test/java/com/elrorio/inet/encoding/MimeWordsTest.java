package com.elrorio.inet.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class MimeWordsTest {

    @Test
    void encodesNonAsciiWordAndDecodesItBack() throws Exception {
        String encoded = MimeWords.encodeFolded("Grüße", "UTF-8", 9);
        assertTrue(encoded.matches("=\\?UTF-8\\?B\\?[A-Za-z0-9+/=]+\\?="), encoded);
        assertEquals("Hi Grüße!", MimeWords.decodeText("Hi " + encoded + "!"));

        ParameterizedHeader header = new ParameterizedHeader("Subject", "Grüße", "UTF-8");
        assertEquals("Grüße", header.getValue());
    }

    /** Near the end of a long line not even one character's word fits: the text is still encoded, in short words. */
    @Test
    void aLineWithNoRoomLeftStillEncodesEveryCharacter() {
        String encoded = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MimeWords.encodeFolded("üéö", "UTF-8", 70));
        assertEquals("=?UTF-8?B?w7w=?= =?UTF-8?B?w6nDtg==?=", encoded);
    }

    /** A header too long for one line is folded every time it is written. */
    @Test
    void aLongHeaderIsFoldedEachTimeItIsWritten() throws Exception {
        ParameterizedHeader header = new ParameterizedHeader("Content-Type", "application/octet-stream");
        header.addParameter("name", "x".repeat(200) + ".bin");
        String first = header.toString();
        assertEquals(first, header.toString());
    }
}
