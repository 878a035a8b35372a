package com.elrorio.filetransfer;

/**
 * A {@link FileTransferListener} that is also told when a file transfer fails.
 */
public interface ErrorListener extends FileTransferListener
{
    void onError(FileTransferErrorEvent e);
}
