package com.elrorio.util;

import java.io.PrintStream;

/** A line sink over a {@link PrintStream}. */
public final class StreamSink {

    private final PrintStream stream;

    private StreamSink(PrintStream stream) {
        this.stream = stream;
    }

    public static StreamSink of(PrintStream stream) {
        Assertions.notNull(stream);
        return new StreamSink(stream);
    }

    public void write(String line) {
        stream.println(line);
    }

    public void flush() {
        stream.flush();
    }

    /** True while the stream has not failed. */
    public boolean isOpen() {
        return !stream.checkError();
    }

    public PrintStream getStream() {
        return stream;
    }
}
