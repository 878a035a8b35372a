/*
 * A table model over a vector of FileEntry rows, with four columns whose names are set from
 * outside. Each cell comes from valueOf: icon, the entry itself, size, then date. setEntries
 * re-sorts through the model's own TableSorter but fires no event, so callers such as ItemsUpdater
 * call fireTableDataChanged afterwards.
 */
package com.elrorio.ftpapplet;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

/** The rows of a file table: icon, entry (name), size, date. */
public class FileTableModel extends AbstractTableModel {

    /**
     * The array length fixes the column count at four; a column name stays null until
     * setColumnName sets it.
     */
    private final String[] columnNames = new String[4];
    private final TableSorter sorter = new TableSorter(this);
    private Vector<FileEntry> entries = new Vector<>();

    public TableSorter getSorter() {
        return sorter;
    }

    public void setColumnName(String name, int column) {
        columnNames[column] = name;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public void setEntries(Vector entries) {
        // Null becomes an empty vector, so row counting never fails. Any other vector is kept as
        // given, not copied.
        this.entries = entries == null ? new Vector<>() : entries;
        sorter.sort();
    }

    public Vector<FileEntry> getEntries() {
        return entries;
    }

    public int getRowCount() {
        return entries.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public Class getColumnClass(int column) {
        // Declaring Icon.class makes JTable draw column 0 with its icon renderer.
        return column == 0 ? Icon.class : Object.class;
    }

    public Object getValueAt(int row, int column) {
        return valueOf(entries.get(row), column);
    }

    static Object valueOf(FileEntry e, int column) {
        switch (column) {
            case 0:
                return e.getIcon();
            case 1:
                // The entry itself, which the table shows as its name through toString.
                return e;
            case 2:
                return e.getSize();
            // Column 3 gives the date, and so does any higher index.
            default:
                return e.getModified();
        }
    }
}
