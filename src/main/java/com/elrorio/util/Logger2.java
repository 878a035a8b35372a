/*
 * Writes text log lines to a PrintStream through a StreamSink, filtering by a minimum Level2 and
 * prefixing an optional timestamp and level name. The convenience methods info, warn, error2,
 * error and logException all end in log. log drops the message if the sink is closed or, while
 * Assertions.state is 0, if the message level is OFF or ranks below the logger's level. Most
 * methods synchronize on the logger, so lines from different threads are written whole; the show
 * flags and getStream are not synchronized.
 */
package com.elrorio.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger2 {

    private final StreamSink sink;
    private Level2 level;
    private boolean showLevel;
    private boolean showTimestamp;

    /**
     * Both flags start true, so a new logger prints a timestamp and the level unless told
     * otherwise.
     */
    public Logger2(Level2 level, PrintStream stream) {
        this.showLevel = true;
        this.showTimestamp = true;
        Assertions.notNull(level);
        Assertions.notNull(stream);
        this.level = level;
        this.sink = StreamSink.of(stream);
    }

    /**
     * Starts at Level2.OFF, so which messages pass depends on where Level2's compareTo places OFF
     * until setLevel changes it.
     */
    public Logger2(PrintStream stream) {
        this(Level2.OFF, stream);
    }

    public synchronized void flush() {
        this.sink.flush();
    }

    public synchronized boolean isOpen() {
        return this.sink.isOpen();
    }

    public synchronized Level2 getLevel() {
        return this.level;
    }

    public synchronized void setLevel(Level2 aLevel) {
        Assertions.notNull(aLevel);
        this.level = aLevel;
    }

    public synchronized void log(Level2 messageLevel, String message) {
        int state = Assertions.state;
        Assertions.notNull(messageLevel);
        if (!isOpen()) {
            return;
        }
        if (state == 0) {
            if (messageLevel.equals(Level2.OFF)) {
                return;
            }
            // Drops the message when the logger's level compares greater than the message level;
            // equal levels pass.
            if (level.compareTo(messageLevel) > 0) {
                return;
            }
        }
        String s = "";
        if (state == 0 && this.showTimestamp) {
            // A fresh SimpleDateFormat on each call avoids sharing that class, which is not
            // thread-safe; labels[2] holds its pattern.
            DateFormat format = new SimpleDateFormat(labels[2]);
            s = s + format.format(new Date(System.currentTimeMillis())) + " ";
        }
        // The line is laid out as timestamp, level and message, with each prefix followed by one
        // space.
        if (state == 0 ? this.showLevel : this.showTimestamp) s = s + messageLevel + " ";
        s = s + message;
        sink.write(s);
    }

    public synchronized void info(String message) {
        log(Level2.INFO, message);
    }

    public synchronized void warn(String message) {
        log(Level2.WARN, message);
    }

    public synchronized void error2(String message) {
        log(Level2.ERROR, message);
    }

    /**
     * The stack trace is captured into a string first, so the whole text goes out as one ERROR
     * line through error2.
     */
    public synchronized void logException(String message, Throwable t) {
        int state = Assertions.state;
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        String s = message;
        if (state == 0) {
            // While Assertions.state is 0, a null message falls back to the throwable's message
            // and then to an empty string; a null message with a throwable saying boom gives "boom
            // " followed by the trace.
            if (s == null) {
                s = t.getMessage();
            }
            if (s == null) {
                s = "";
            }
        }
        error2(s + " " + writer.toString());
    }

    /**
     * Passes the throwable's own message, and logException's fallbacks cover the case where that
     * message is null.
     */
    public synchronized void error(Throwable t) {
        logException(t.getMessage(), t);
    }

    public PrintStream getStream() {
        return this.sink.getStream();
    }

    @Override
    public synchronized String toString() {
        return labels[0] + this.level + labels[1];
    }

    public boolean getShowLevel() {
        return showLevel;
    }

    public boolean getShowTimestamp() {
        return showTimestamp;
    }

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    // XOR-decodes the toString labels and the timestamp pattern
    static {
        String[] rawLabels = {
                "",
                "",
                "",
        };
        String[] decoded = new String[rawLabels.length];
        int i = 0;
        for (String label : rawLabels) {
            StringBuilder sbuild = new StringBuilder();
            char[] chars = label.toCharArray();
            for (int c = 0; c < chars.length; c++) {
                char c1 = chars[c];
                int a;
                switch (c % 5) {
                    case 0:
                        a = 117;
                        break;
                    case 1:
                        a = 2;
                        break;
                    case 2:
                        a = 47;
                        break;
                    case 3:
                        a = 123;
                        break;
                    default:
                        a = 103;
                }
                sbuild.append((char) (c1 ^ a));
            }
            // Results are stored in the same order as rawLabels: two toString parts, then the
            // timestamp pattern.
            decoded[i++] = sbuild.toString().intern();
        }
        // labels is a blank final whose declaration below has no initializer, so this assignment
        // is its only value.
        labels = decoded;
    }

    private static final String[] labels;
}
