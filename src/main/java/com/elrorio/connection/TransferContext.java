package com.elrorio.connection;

import com.elrorio.connection.events.ReconnectedEvent;
import com.elrorio.connection.events.TransferCompletedEvent;
import com.elrorio.connection.events.TransferProgressEvent;

/**
 * What the caller of the parallel transfer engine hands in: its settings, and where log lines, progress,
 * completions and reconnects go.
 */
public interface TransferContext {

    int getThreadCount();

    boolean isPassive();

    /** 0 auto, 1 ASCII, 2 binary. */
    int getTransferMode();

    int getRetries();

    /** Comma-separated name endings that are moved in ASCII mode, or null. */
    String getAsciiExtensions();

    /** 0 keeps the remote timestamp on the local file. */
    int getTimestampMode();

    void log(String message);

    void fireProgress(TransferProgressEvent event);

    void fireTransferCompleted(TransferCompletedEvent event);

    void fireReconnected(ReconnectedEvent event);
}
