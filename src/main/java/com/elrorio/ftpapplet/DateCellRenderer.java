/*
 * Table cell renderer that shows date values as text formatted with SimpleDateFormat. When built
 * with an AppContext2 it takes the format pattern and the horizontal alignment from that context;
 * with no context, or a context with no pattern, it uses one shared static formatter.
 */
package com.elrorio.ftpapplet;

import java.awt.Component;
import java.text.SimpleDateFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DateCellRenderer extends DefaultTableCellRenderer {

    private AppContext2 app = null;
    /**
     * Shared fallback formatter built once from a fixed pattern; it is public and mutable, so a
     * change to it affects every renderer that falls back to it.
     */
    public static SimpleDateFormat dateFormat;
    private static final String pattern = "";

    static {
        dateFormat = new SimpleDateFormat(pattern);
    }

    public DateCellRenderer() {}

    public DateCellRenderer(AppContext2 appContext2) {
        super();
        app = appContext2;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
        super.getTableCellRendererComponent(table, value, selected, focus, row, column);
        JLabel jlabel = this;
        // A null cell keeps the text already set by the superclass call above.
        if(value != null)
            jlabel.setText(value == null ? "" : getDateFormat().format(value));
        var x = AppContext2.guard;
        if(x == 0 && app != null) {
            jlabel.setHorizontalAlignment(app.getDateAlignment());
        }
        return jlabel;
    }

    public SimpleDateFormat getDateFormat() {
        SimpleDateFormat result;
        if(app == null || app.getDateFormatPattern() == null) {
            result = dateFormat;
        } else {
            // A new formatter is built on each call when the context has a pattern, so the pattern
            // is parsed again for every rendered cell.
            result = new SimpleDateFormat(app.getDateFormatPattern());
        }
        return result;
    }
}
