package com.elrorio.ftpapplet.console;

import java.io.File;

/** Writes a file's path to the log, when logging is on. */
class LogFileTask implements Runnable {

    private final TransferPanel panel;
    private final File file;

    LogFileTask(TransferPanel panel, File file) {
        this.panel = panel;
        this.file = file;
    }

    public void run() {
        if (panel.isLogEnabled() && panel.getLogStream() != null)
            panel.getLogStream().println(file.getAbsolutePath());
    }
}
