package com.elrorio.ftpapplet.console;

import com.elrorio.ftpapplet.AppContext2;

import javax.swing.SwingUtilities;

/** Moves the console's rows: running transfers, then done or failed ones. */
public class TransferManager {

    private final TransferTableModel running;
    private final TransferTableModel done;
    private final TransferTableModel failed;
    private TransferEventHandler eventHandler;

    public TransferManager(AppContext2 owner, TransferTableModel running, TransferTableModel done,
            TransferTableModel failed) {
        this.running = running;
        this.done = done;
        this.failed = failed;
    }

    public void setEventHandler(TransferEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public TransferEventHandler getEventHandler() {
        return eventHandler;
    }

    public void started(String source, String target, long size) {
        SwingUtilities.invokeLater(() -> running.add(new Object[] { source, target, size, 0 }));
    }

    public void progress(String source, long bytes, long size) {
        int percent = size > 0 ? (int) (bytes * 100 / size) : 100;
        SwingUtilities.invokeLater(() -> running.setProgress(source, percent));
    }

    public void finished(String source, boolean ok) {
        SwingUtilities.invokeLater(() -> {
            Object[] row = running.remove(source);
            if (row != null)
                (ok ? done : failed).add(row);
        });
    }
}
