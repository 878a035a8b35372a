/*
 * Turns the file transfer library's listener callbacks into calls on TransferManager. Progress,
 * upload and download events move rows between the console's tables, and an SSL handshake is
 * passed on to the application context. Connection, command, response and directory events have
 * empty bodies, so they change nothing in the console.
 */
package com.elrorio.ftpapplet.console;

import com.elrorio.filetransfer.FileTransferChangeDirEvent;
import com.elrorio.filetransfer.FileTransferCommandEvent;
import com.elrorio.filetransfer.FileTransferConnectedEvent;
import com.elrorio.filetransfer.FileTransferCreateDirEvent;
import com.elrorio.filetransfer.FileTransferDeleteDirEvent;
import com.elrorio.filetransfer.FileTransferDeleteFileEvent;
import com.elrorio.filetransfer.FileTransferDisconnectedEvent;
import com.elrorio.filetransfer.FileTransferDownloadEvent;
import com.elrorio.filetransfer.FileTransferListener;
import com.elrorio.filetransfer.FileTransferProgressEvent;
import com.elrorio.filetransfer.FileTransferRenameFileEvent;
import com.elrorio.filetransfer.FileTransferResponseEvent;
import com.elrorio.filetransfer.FileTransferUploadEvent;
import com.elrorio.filetransfer.SslHandshakeEvent;
import com.elrorio.ftpapplet.MessageBundle;

/** Turns the events of a transfer into rows of the console's tables. */
public class TransferEventHandler implements FileTransferListener {

    private final TransferManager manager;

    public TransferEventHandler(MessageBundle messages, TransferManager manager) {
        this.manager = manager;
    }

    public void progress(FileTransferProgressEvent e) {
        // The path keys the row in the running table, and the first progress event for a path adds
        // that row.
        manager.progress(e.getPath(), e.getBytes(), e.getTotalBytes());
    }

    public void upload(FileTransferUploadEvent e) {
        // Every upload event counts as a success; a failed transfer arrives through failed
        // instead.
        manager.finished(e.getPath(), true);
    }

    public void download(FileTransferDownloadEvent e) {
        // An interrupted download goes to the failed table, not the done one.
        manager.finished(e.getPath(), !e.isInterrupted());
    }

    /** A transfer that ended in an error. */
    public void failed(String path) {
        // This method is not part of the listener interface. It moves the path's row to the failed
        // table, as an interrupted download does.
        manager.finished(path, false);
    }

    public void connected(FileTransferConnectedEvent e) {
    }

    public void disconnected(FileTransferDisconnectedEvent e) {
    }

    public void commandSent(FileTransferCommandEvent e) {
    }

    public void responseReceived(FileTransferResponseEvent e) {
    }

    public void deleteDir(FileTransferDeleteDirEvent e) {
    }

    public void deleteFile(FileTransferDeleteFileEvent e) {
    }

    public void renameFile(FileTransferRenameFileEvent e) {
    }

    public void createDir(FileTransferCreateDirEvent e) {
    }

    public void changeDir(FileTransferChangeDirEvent e) {
    }

    public void sslHandshakeCompleted(SslHandshakeEvent e) {
        // The handshake event goes through the manager on to the application context.
        manager.certificate(e);
    }
}
