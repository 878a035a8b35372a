package com.elrorio.filetransfer;

import java.util.Vector;

/**
 * Placeholder written by the GUI until the storage-service transfer (S3 window issue) lands: only
 * the member that the GUI's remote listing calls on a caching session.
 */
public abstract class TransferSession implements FileTransfer {

    public abstract Vector getCachedListing() throws FileTransferException;
}
