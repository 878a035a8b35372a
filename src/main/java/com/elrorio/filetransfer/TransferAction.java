package com.elrorio.filetransfer;

/**
 * An action applied to a {@link FileTransfer}.
 */
public interface TransferAction
{
    /** Does nothing. */
    TransferAction DEFAULT = ft -> { };

    void applyTo(FileTransfer ft) throws FileTransferException;
}
