package com.elrorio.inet.transfer;

import java.util.EventListener;

/**
 * Told when one file of a folder transfer fails.
 */
public interface ProgressListener extends EventListener
{
    void fileTransferFailed(FileEvent e);
}
