/*
 * Turns the FTP client's visitor calls and failure callbacks into FileTransfer events fired on the
 * owning FtpTransfer. Failures go through fireTransferEvent and everything else through fireEvent.
 * The directory from the latest named-value notification is kept and attached to later rename,
 * upload and download events. Until such a notification arrives, that directory is null.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.transfer.FileEvent;
import com.elrorio.inet.transfer.ListenerThread;
import com.elrorio.inet.transfer.ListingEntry;
import com.elrorio.inet.transfer.NameValueNode;
import com.elrorio.inet.transfer.NamedItem;
import com.elrorio.inet.transfer.NamedValue;
import com.elrorio.inet.transfer.NodeVisitor;
import com.elrorio.inet.transfer.Pair;
import com.elrorio.inet.transfer.ProgressListener;
import com.elrorio.inet.transfer.ReversedPair;

/**
 * Hands the events of the FTP connection on to the listeners of an {@link FtpTransfer}.
 */
class ClientEventBridge implements NodeVisitor, ProgressListener
{
    private final FtpTransfer transfer;
    private String directory;

    ClientEventBridge(FtpTransfer transfer) {
        this.transfer = transfer;
    }

    public void visit(ListenerThread e) {
        transfer.fireEvent(new FileTransferConnectedEvent(transfer, e.getName()));
    }

    public void visitNamedItem(NamedItem e) {
        transfer.fireEvent(new FileTransferDisconnectedEvent(transfer, e.getName()));
    }

    public void visitNamedValue(NamedValue e) {
        directory = e.getValue();
        transfer.fireEvent(new FileTransferChangeDirEvent(transfer, directory));
    }

    /**
     * One pair yields two events in fixed order: first the command taken from its key, then the
     * response taken from its value.
     */
    public void visitPair(Pair e) {
        transfer.fireEvent(new FileTransferCommandEvent(transfer, e.getKey()));
        transfer.fireEvent(new FileTransferResponseEvent(transfer, e.getValue()));
    }

    public void visitReversedPair(ReversedPair e) {
        transfer.fireEvent(new FileTransferRenameFileEvent(transfer, e.getKey(), e.getValue(), directory));
    }

    public void visitListingEntry(ListingEntry e) {
        transfer.fireEvent(new FileTransferCreateDirEvent(transfer, e.getName(), e.getPath()));
    }

    public void visit(NameValueNode e) {
        // The value must be a decimal number. Otherwise, including for null, parseLong throws
        // NumberFormatException and no event is fired.
        long size = Long.parseLong(e.getValue());
        // Only a kind of exactly STOR becomes an upload event. Any other kind, null included,
        // becomes a download event.
        transfer.fireEvent("STOR".equals(e.getKind())
                ? new FileTransferUploadEvent(transfer, e.getName(), directory, e.getName(), size, 0)
                : new FileTransferDownloadEvent(transfer, e.getName(), directory, e.getName(), size, 0, false));
    }

    public void fileTransferFailed(FileEvent e) {
        transfer.fireTransferEvent(new FileTransferErrorEvent(transfer, e.getFileName(), e.getDirectory(), e.getPath(),
                (int) e.getKind()));
    }
}
