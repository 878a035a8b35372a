package com.elrorio.filetransfer;

import com.elrorio.inet.transfer.FileEvent;
import com.elrorio.inet.transfer.ProgressListener;

/**
 * Hands the failures of the FTPS transfer threads on to the error listeners of its {@link FtpsTransfer}.
 */
class FtpsProgressAdapter implements ProgressListener
{
    private final FtpsTransfer transfer;

    FtpsProgressAdapter(FtpsTransfer transfer) {
        this.transfer = transfer;
    }

    public void fileTransferFailed(FileEvent e) {
        transfer.fireFailureEvent(e);
    }
}
