/*
 * Callbacks for every kind of FileTransferEvent. Each event's accept calls exactly one of these
 * methods, so an implementer must provide them all, even as empty bodies.
 */
package com.elrorio.filetransfer;

import java.util.EventListener;

/**
 * Receives the events of a {@link FileTransfer}; each event calls its method through accept.
 */
public interface FileTransferListener extends EventListener
{
    void progress(FileTransferProgressEvent e);

    void connected(FileTransferConnectedEvent e);

    void disconnected(FileTransferDisconnectedEvent e);

    void upload(FileTransferUploadEvent e);

    void download(FileTransferDownloadEvent e);

    void commandSent(FileTransferCommandEvent e);

    void responseReceived(FileTransferResponseEvent e);

    void deleteDir(FileTransferDeleteDirEvent e);

    void deleteFile(FileTransferDeleteFileEvent e);

    void renameFile(FileTransferRenameFileEvent e);

    void createDir(FileTransferCreateDirEvent e);

    void changeDir(FileTransferChangeDirEvent e);

    /**
     * Raised by FtpsEventAdapter once a TLS handshake completes; SftpTransfer never raises it.
     */
    void sslHandshakeCompleted(SslHandshakeEvent e);
}
