package com.elrorio.inet.transfer;

import java.util.EventListener;

/**
 * Listener of the server-to-server copies of a {@link TransferEngine}.
 */
public interface TransferListener extends EventListener
{
    void transferStarted(TransferStartEvent e);

    void transferEnded(TransferEndEvent e);

    void transferFailed(TransferErrorEvent e);
}
