/*
 * Renders a file-table cell like the default renderer but reads its horizontal alignment from the
 * application context on every paint. A change of that setting therefore shows on the next repaint
 * without a new renderer.
 */
package com.elrorio.ftpapplet;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Renders the name column of the file tables. */
public class dateRendererType extends DefaultTableCellRenderer {

    private final AppContext2 context;

    public dateRendererType(AppContext2 context) {
        this.context = context;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, selected, focus, row, column);
        setHorizontalAlignment(context.getNameAlignment());
        return this;
    }
}
