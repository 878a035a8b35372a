/*
 * Renders a table cell as a progress bar from 0 to 100 with its percentage painted as text. The
 * same bar is reused for every cell.
 */
package com.elrorio.ftpapplet.console;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Shows a transfer's percentage as a progress bar. */
class ProgressCellRenderer extends JProgressBar implements TableCellRenderer {

    ProgressCellRenderer() {
        super(0, 100);
        setStringPainted(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
            int row, int column) {
        // A value that is not an Integer, such as null, shows as 0.
        setValue(value instanceof Integer ? (Integer) value : 0);
        return this;
    }
}
