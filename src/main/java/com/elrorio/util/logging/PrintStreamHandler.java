package com.elrorio.util.logging;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * A log handler that writes to a print stream and flushes every record. The stream stays the
 * caller's: closing the handler only flushes it.
 */
public class PrintStreamHandler extends StreamHandler {

    private final PrintStream stream;

    public PrintStreamHandler(PrintStream stream, Formatter formatter) {
        super(stream, formatter);
        this.stream = stream;
    }

    public PrintStream getStream() {
        return stream;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }

    @Override
    public synchronized void close() {
        flush();
    }
}
