/*
 * Renders a cell like the default label and sets the tooltip to the value's text, so a path cut
 * off by the column width can still be read.
 */
package com.elrorio.ftpapplet.console;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows a path with its full text as the tooltip. */
class TextCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, selected, focus, row, column);
        // A null value clears the tooltip instead of showing the text null.
        setToolTipText(value == null ? null : value.toString());
        return this;
    }
}
