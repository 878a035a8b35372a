/*
 * Runs one command on a background thread. It passes the path, behind a constant prefix, to the
 * source session's readRemoteText, and hands any exception to the TransferEngine's
 * notifyFileError.
 */
package com.elrorio.inet.transfer;

public class RemoteDeleteThread extends Thread {
    private TransferEngine handler = null;
    private FileTransferClient localSession = null;
    private FileTransferClient remoteSession = null;
    private String path = null;

    public RemoteDeleteThread(TransferEngine handler, FileTransferClient source, FileTransferClient destination, String path) {
        this.handler = handler;
        this.localSession = source;
        this.remoteSession = destination;
        this.path = path;
    }

    @Override
    public void run() {
        try {
            // Only the source session runs the command; the destination session is passed along
            // just for the error report.
            this.localSession.readRemoteText(strings + this.path);
        } catch (Exception exception) {
            this.handler.notifyFileError(this.localSession, this.remoteSession, this.path, exception);
        }
    }

    private static final String strings = "".intern();
}
