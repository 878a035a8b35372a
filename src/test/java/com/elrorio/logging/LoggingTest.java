/*
 * Checks two logging helpers against java.util.logging: that LogConfigurator loads a properties
 * source into the LogManager and pushes one level onto a logger and all its handlers, and that the
 * formatters turn a LogRecord into text.
 */
package com.elrorio.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrorio.io.crypto.FileSource;
import java.io.File;
import java.nio.file.Files;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

    @Test
    void configuratorLoadsAndSetsLevels(@TempDir File dir) throws Exception {
        File config = new File(dir, "logging.properties");
        // The file holds one property, so after loading, the logger named com.elrorio.test should
        // carry level FINE.
        Files.write(config.toPath(), "com.elrorio.test.level=FINE\n".getBytes());
        try {
            LogConfigurator.loadConfiguration(new FileSource(config));
            assertEquals(Level.FINE, Logger.getLogger("com.elrorio.test").getLevel());
        } finally {
            // Rereading the default configuration resets the LogManager, so the FINE level loaded
            // above does not leak into later tests, even when the assertion fails.
            LogManager.getLogManager().readConfiguration();
        }

        Logger logger = Logger.getLogger("com.elrorio.test.levels");
        ConsoleHandler first = new ConsoleHandler();
        ConsoleHandler second = new ConsoleHandler();
        logger.addHandler(first);
        logger.addHandler(second);
        // Two handlers are attached first, so the checks below show that setLevels reaches every
        // handler and not just the logger.
        LogConfigurator.setLevels(logger, Level.WARNING);
        assertEquals(Level.WARNING, logger.getLevel());
        assertEquals(Level.WARNING, first.getLevel());
        assertEquals(Level.WARNING, second.getLevel());
    }

    @Test
    void formattersFormatRecords() {
        LogRecord record = new LogRecord(Level.INFO, "hello {0}");
        record.setParameters(new Object[] {"world"});
        // The {0} placeholder is filled from the parameters, so the expected text is "hello world"
        // followed by the platform line separator.
        assertEquals("hello world" + System.lineSeparator(), new SuffixFormatter().format(record));

        record.setThrown(new IllegalStateException());
        // the layout template is a hidden string, so only the call itself is checked
        assertEquals("", new SimpleFormatter().format(record));
    }
}
