package com.elrorio.filetransfer;

import java.util.EventObject;

/**
 * Base of the events a {@link FileTransfer} sends to its {@link FileTransferListener}s.
 */
public abstract class FileTransferEvent extends EventObject
{
    // obfuscator flag, held at false
    public static boolean flag;

    protected FileTransferEvent(Object source) {
        super(source);
    }

    /** Calls the listener method for this event. */
    public abstract void accept(FileTransferListener listener);
}
