/*
 * Listens for clicks on a table header, re-sorts the model's entry vector in place with row 0 kept
 * fixed, and then tells the model its data changed. setTable must be called before the first
 * click.
 */
package com.elrorio.ftpapplet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Sorts a file table by the clicked column; the first row (the way up) stays first, folders before files. */
public class TableSorter extends MouseAdapter {

    private final FileTableModel model;
    private JTable table;
    /**
     * Starts as column 1 ascending, so the first click on column 1 sorts it descending.
     */
    private int column = 1;
    private boolean ascending = true;

    public TableSorter(FileTableModel model) {
        this.model = model;
    }

    public void setTable(JTable table) {
        this.table = table;
    }

    public void setHeaderRenderer(TableCellRenderer renderer) {
    }

    public void mouseClicked(MouseEvent e) {
        int c = table.convertColumnIndexToModel(table.getColumnModel().getColumnIndexAtX(e.getX()));
        // Clicks on column 0 are ignored, and so are clicks off any column, where the index is -1.
        if (c < 1)
            return;
        // Clicking the same column flips the direction, and a new column starts ascending. On
        // column 2 ascending, a click on 2 gives descending, and a later click on 3 gives
        // ascending.
        ascending = c != column || !ascending;
        column = c;
        sort();
        // sort itself fires no event, so the model is told here after the entries have moved.
        model.fireTableDataChanged();
    }

    void sort() {
        Vector<FileEntry> v = model.getEntries();
        // With fewer than two rows there is nothing below the first row to sort.
        if (v.size() < 2)
            return;
        Comparator<FileEntry> byValue = (a, b) -> {
            Object x = FileTableModel.valueOf(a, column), y = FileTableModel.valueOf(b, column);
            // Nulls sort before values. Cells holding a FileEntry compare by their text, ignoring
            // case; any other value must be Comparable.
            int r = x == null ? (y == null ? 0 : -1) : y == null ? 1
                    : x instanceof FileEntry ? x.toString().compareToIgnoreCase(y.toString()) : ((Comparable) x).compareTo(y);
            return ascending ? r : -r;
        };
        // Entries of type 1 come first in both directions, because only the value order is
        // reversed.
        Comparator<FileEntry> byType = Comparator.comparingInt(e -> e.getType() == 1 ? 0 : 1);
        Vector<FileEntry> rest = new Vector<>(v.subList(1, v.size()));
        rest.sort(byType.thenComparing(byValue));
        // Writes the sorted rest back from index 1 and updates each entry's row number. With [up,
        // b of type 0, a of type 1], the result is [up, a, b].
        for (int i = 1; i < v.size(); i++) {
            v.set(i, rest.get(i - 1));
            v.get(i).setRow(i);
        }
    }
}
