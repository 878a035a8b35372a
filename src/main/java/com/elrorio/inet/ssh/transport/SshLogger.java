/*
 * Passes level and stream unchanged to Logger2 and adds no behaviour of its own.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.util.Level2;
import com.elrorio.util.Logger2;

import java.io.PrintStream;

/** The transport layer's logger. */
public class SshLogger extends Logger2 {

    public SshLogger(Level2 level, PrintStream stream) {
        super(level, stream);
    }
}
