/*
 * Runs a FileListLoader for the panel on this thread, so starting the thread reloads the listing
 * away from the caller's thread.
 */
package com.elrorio.ftpapplet;

/** Lists the local pane's folder again. */
public class RefreshThread extends Thread {

    private final AppContext2 context;
    private final FileListPanel panel;

    public RefreshThread(AppContext2 context, FileListPanel panel) {
        this.context = context;
        this.panel = panel;
    }

    public void run() {
        new FileListLoader(context, panel).run();
    }
}
