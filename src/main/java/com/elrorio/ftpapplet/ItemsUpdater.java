package com.elrorio.ftpapplet;

/** Puts the panel's new items into its table, on the event thread. */
public class ItemsUpdater implements Runnable {

    private final FileListPanel panel;

    public ItemsUpdater(FileListPanel panel) {
        this.panel = panel;
    }

    public void run() {
        FileTableModel model = FileListPanel.getTableModelOf(panel);
        model.setEntries(FileListPanel.getItemsOf(panel));
        model.fireTableDataChanged();
    }
}
