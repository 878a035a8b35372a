package com.elrorio.ftpapplet.console;

/** Writes a line to the log, when logging is on. */
class LogMessageTask implements Runnable {

    private final TransferPanel panel;
    private final String message;

    LogMessageTask(TransferPanel panel, String message) {
        this.panel = panel;
        this.message = message;
    }

    public void run() {
        if (panel.isLogEnabled() && panel.getLogStream() != null)
            panel.getLogStream().println(message);
    }
}
