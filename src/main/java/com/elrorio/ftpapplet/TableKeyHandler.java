/*
 * When Enter is pressed in the local table, consumes the key and opens the selected entry.
 */
package com.elrorio.ftpapplet;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Enter opens the selected entry of the local table. */
public class TableKeyHandler extends KeyAdapter {

    private final FileListPanel panel;

    public TableKeyHandler(FileListPanel panel) {
        this.panel = panel;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // Consuming the key stops the table's own Enter binding, which would otherwise move
            // the selection to the next row.
            e.consume();
            FileListPanel.openSelectedEntryOf(panel, e);
        }
    }
}
