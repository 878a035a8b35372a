/*
 * Checks that a Logger2 writes to its stream only the messages at or above the level it was given,
 * and that a Logger2 made with just a stream writes nothing, not even for error2.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class Logger2Test {

    @Test
    void logsMessagesAtOrAboveItsLevel() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Logger2 logger = new Logger2(Level2.WARN, new PrintStream(out, true));
        logger.info("quiet");
        logger.warn("loud");
        logger.error2("louder");
        String text = out.toString();
        assertTrue(text.contains("loud"));
        assertTrue(text.contains("louder"));
        assertEquals(-1, text.indexOf("quiet"));

        ByteArrayOutputStream none = new ByteArrayOutputStream();
        new Logger2(new PrintStream(none, true)).error2("x");
        assertEquals(0, none.size());
    }
}
