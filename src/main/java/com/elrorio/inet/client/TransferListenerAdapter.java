package com.elrorio.inet.client;

import com.elrorio.inet.fetch.Session;

/**
 * Hands the data channel's progress on to a transfer's {@link ProgressListener}.
 */
class TransferListenerAdapter implements com.elrorio.inet.fetch.ProgressListener {

    private final ProgressListener listener;

    TransferListenerAdapter(ProgressListener listener) {
        this.listener = listener;
    }

    public void onTransfer(Session session, long bytesSoFar) {
        listener.bytesTransferred(bytesSoFar);
    }
}
