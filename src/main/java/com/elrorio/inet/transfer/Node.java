package com.elrorio.inet.transfer;

import java.util.EventObject;

/**
 * Base of the events an {@link FtpClient} sends to its {@link NodeVisitor}s, and holder of the obfuscator flags.
 */
public abstract class Node extends EventObject
{
    // obfuscator flags, held at 0
    public static int MODE;
    public static int mode;
    public static int flag;
    public static int flowFlag;

    protected Node(Object source) {
        super(source);
    }

    /** Calls the visitor method for this event. */
    public abstract void accept(NodeVisitor visitor);
}
