/*
 * Owns the console's three tables of running, done and failed transfers and moves a file's row
 * between them as progress and finish reports arrive from any thread. Each report is applied on
 * the Swing event thread through invokeLater, so the table models change only there and in the
 * order the reports were made.
 */
package com.elrorio.ftpapplet.console;

import com.elrorio.filetransfer.SslHandshakeEvent;
import com.elrorio.ftpapplet.AppContext2;
import com.elrorio.ftpapplet.tasks.ConsoleMonitor;

import javax.swing.SwingUtilities;

/** Moves the console's rows: running transfers, then done or failed ones. */
public class TransferManager {

    private final AppContext2 owner;
    private final TransferTableModel running;
    private final TransferTableModel done;
    private final TransferTableModel failed;
    private TransferEventHandler eventHandler;

    public TransferManager(AppContext2 owner, TransferTableModel running, TransferTableModel done,
            TransferTableModel failed) {
        this.owner = owner;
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

    /** A listener for a task's transfers, showing them in these tables. */
    public ConsoleMonitor getMonitor() {
        return new ConsoleMonitor(owner.getMessages(), this);
    }

    void certificate(SslHandshakeEvent e) {
        owner.sslHandshakeCompleted(e);
    }

    void progress(String path, long bytes, long size) {
        // The percentage is computed in long before the cast, so large files do not overflow. For
        // example, 500 of 2000 bytes gives 25, and an unknown size of 0 shows 0.
        int percent = size > 0 ? (int) (bytes * 100 / size) : 0;
        SwingUtilities.invokeLater(() -> {
            if (!running.setProgress(path, percent))
                running.add(new Object[] { path, path, size, percent });
        });
    }

    void finished(String path, boolean ok) {
        SwingUtilities.invokeLater(() -> {
            Object[] row = running.remove(path);
            // A finish for a path that never reported progress still gets a row, with no size.
            if (row == null)
                row = new Object[] { path, path, null, 0 };
            if (ok)
                row[3] = 100; // an ASCII transfer's wire count differs from the file's size by its line endings
            (ok ? done : failed).add(row);
        });
    }
}
