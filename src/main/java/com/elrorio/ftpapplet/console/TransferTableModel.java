/*
 * Holds console rows as four-element arrays: source, target, size and percent. It fires the
 * matching table event on each change. Rows are found by their source using equals, and the first
 * match wins, so duplicate sources are handled in insertion order.
 */
package com.elrorio.ftpapplet.console;

import com.elrorio.ftpapplet.AppContext2;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/** A table of the console: a row per file (source, target, size, progress in percent). */
public class TransferTableModel extends AbstractTableModel {

    private final AppContext2 owner;
    private final Vector<Object[]> rows = new Vector<>();

    public TransferTableModel(AppContext2 owner) {
        this.owner = owner;
    }

    public synchronized void clear() {
        rows.clear();
        fireTableDataChanged();
    }

    synchronized int add(Object[] row) {
        rows.add(row);
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        // Returns the new row's index, which is always the last one.
        return rows.size() - 1;
    }

    synchronized Object[] remove(String source) {
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i)[0].equals(source)) {
                Object[] row = rows.remove(i);
                fireTableRowsDeleted(i, i);
                return row;
            }
        return null;
    }

    synchronized boolean setProgress(String source, int percent) {
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i)[0].equals(source)) {
                rows.get(i)[3] = percent;
                fireTableCellUpdated(i, 3);
                return true;
            }
        return false;
    }

    public synchronized int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return 4;
    }

    public String getColumnName(int column) {
        // All four columns ask the context for the same label.
        return owner.getLabel("");
    }

    public synchronized Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
