package com.elrorio.inet.fetch;

/**
 * Told how many bytes a data-channel session has moved so far.
 */
public interface ProgressListener {

    void onTransfer(Session session, long bytesSoFar);
}
