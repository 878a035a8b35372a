/*
 * Draws a column header as plain text, with the look-and-feel's header cell border set once in the
 * constructor.
 */
package com.elrorio.ftpapplet;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/** The column headers of the file tables. */
public class HeaderRenderer extends DefaultTableCellRenderer {

    public HeaderRenderer(AppContext2 context) {
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
            int row, int column) {
        // A null header value shows as empty; selection and focus are ignored, so each header
        // looks the same.
        setText(value == null ? "" : value.toString());
        // One renderer instance is reused for every header cell.
        return this;
    }
}
