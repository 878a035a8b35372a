/*
 * Holds a logger level and output stream, which default to Level2.DEFAULT and System.out. Each
 * createLogger call builds a new SftpLogger from the current values. That logger prints sent and
 * received packets by their toString at info level and reports exceptions through logException.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.Level2;
import com.elrorio.util.Logger2;

import java.io.PrintStream;

/** Settings of an SFTP client: where its packet log goes. */
public class SftpConfiguration {

    private Level2 loggerLevel = Level2.DEFAULT;
    private PrintStream loggerStream = System.out;

    public void setLoggerLevel(Level2 loggerLevel) {
        this.loggerLevel = loggerLevel;
    }

    public void setLoggerStream(PrintStream loggerStream) {
        this.loggerStream = loggerStream;
    }

    /**
     * Setter calls made later do not affect loggers that have already been created.
     */
    public SftpLogger createLogger() {
        return new SftpLogger(loggerLevel, loggerStream);
    }

    /** Logs the life of one client and its packets. */
    public static class SftpLogger extends Logger2 {

        public SftpLogger(Level2 level, PrintStream stream) {
            super(level, stream);
        }

        /**
         * started and closed log nothing here; a subclass can override them.
         */
        public void started() {
        }

        public void closed() {
        }

        /**
         * String.valueOf prints a null packet as "null" instead of failing.
         */
        public void packetSent(SftpPacket packet) {
            info(String.valueOf(packet));
        }

        public void packetReceived(SftpPacket packet) {
            info(String.valueOf(packet));
        }

        public void error(String message, Exception e) {
            logException(message, e);
        }
    }
}
