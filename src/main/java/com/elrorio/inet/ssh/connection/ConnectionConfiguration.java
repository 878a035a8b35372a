/*
 * Holds the connection layer's logging level and output stream, which default to Level2.DEFAULT
 * and standard output until set.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.util.Level2;

import java.io.PrintStream;

/** Settings of the connection layer. */
public class ConnectionConfiguration {

    private Level2 loggerLevel = Level2.DEFAULT;
    private PrintStream loggerStream = System.out;

    public void setLoggerLevel(Level2 loggerLevel) {
        this.loggerLevel = loggerLevel;
    }

    public void setLoggerStream(PrintStream loggerStream) {
        this.loggerStream = loggerStream;
    }
}
