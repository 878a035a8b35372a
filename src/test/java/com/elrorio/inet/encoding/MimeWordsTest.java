package com.elrorio.inet.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
