/*
 * Turns each callback of the FTPS client into the matching FileTransferEvent and passes it to the
 * owning transfer's fireEvent, with that transfer as the event source. It holds no state other
 * than the transfer reference. Listeners run on whichever thread the client uses for the callback,
 * since nothing here queues or hands off events. Progress, completion, delete, rename and
 * directory callbacks all map their arguments field by field onto the event constructors.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.sync.ClientListener;
import com.elrorio.inet.transfer.ProgressEvent;

import javax.net.ssl.HandshakeCompletedEvent;

/**
 * Hands what the FTPS client does on to the listeners of its {@link FtpsTransfer}.
 */
class FtpsEventAdapter implements ClientListener
{
    private final FtpsTransfer transfer;

    FtpsEventAdapter(FtpsTransfer transfer) {
        this.transfer = transfer;
    }

    public void connected(String host) {
        transfer.fireEvent(new FileTransferConnectedEvent(transfer, host));
    }

    public void disconnected(String host) {
        transfer.fireEvent(new FileTransferDisconnectedEvent(transfer, host));
    }

    public void commandSent(String command) {
        transfer.fireEvent(new FileTransferCommandEvent(transfer, command));
    }

    public void responseReceived(String response) {
        transfer.fireEvent(new FileTransferResponseEvent(transfer, response));
    }

    public void handshakeCompleted(HandshakeCompletedEvent event) {
        transfer.fireEvent(new SslHandshakeEvent(transfer, event));
    }

    public void transferProgress(ProgressEvent e) {
        // The client's transfer type becomes the event mode, and its total becomes the expected
        // size.
        transfer.fireEvent(new FileTransferProgressEvent(transfer, e.getName(), e.getDirectory(), e.getPath(),
                e.getType(), e.getDelta(), e.getBytes(), e.getTotal()));
    }

    public void uploaded(String name, String dir, String path, long size) {
        transfer.fireEvent(new FileTransferUploadEvent(transfer, name, dir, path, size, System.currentTimeMillis()));
    }

    public void downloaded(String name, String dir, String path, long size) {
        // The interrupted flag is read when the callback arrives, so an interrupt set before then
        // marks the download as cut short.
        transfer.fireEvent(new FileTransferDownloadEvent(transfer, name, dir, path, size, System.currentTimeMillis(),
                transfer.interrupted()));
    }

    public void deleted(String path, String dir, boolean directory) {
        // One callback covers both kinds of delete: the directory flag chooses between the folder
        // event and the file event.
        transfer.fireEvent(directory ? new FileTransferDeleteDirEvent(transfer, path, dir)
                : new FileTransferDeleteFileEvent(transfer, path, dir));
    }

    public void renamed(String from, String to, String dir) {
        transfer.fireEvent(new FileTransferRenameFileEvent(transfer, from, to, dir));
    }

    public void createdDir(String path, String dir) {
        transfer.fireEvent(new FileTransferCreateDirEvent(transfer, path, dir));
    }

    public void changedDir(String dir) {
        transfer.fireEvent(new FileTransferChangeDirEvent(transfer, dir));
    }
}
