package com.elrorio.filetransfer;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Tells the transfer's listeners that the control connection's TLS handshake completed.
 */
class TlsHandshakeListener implements HandshakeCompletedListener {

    private final AftpFileTransfer transfer;

    TlsHandshakeListener(AftpFileTransfer transfer) {
        this.transfer = transfer;
    }

    public void handshakeCompleted(HandshakeCompletedEvent event) {
        transfer.raiseEvent(new SslHandshakeEvent(transfer, event));
    }
}
