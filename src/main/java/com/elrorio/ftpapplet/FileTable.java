/*
 * The local file table: column dragging is turned off, and its cell renderers come from the owning
 * panel, chosen by model column.
 */
package com.elrorio.ftpapplet;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** The local file table, with the panel's renderers on the name, size and date columns. */
public class FileTable extends JTable {

    private final FileListPanel panel;

    public FileTable(FileListPanel panel, FileTableModel model) {
        super(model);
        this.panel = panel;
        // With reordering off, view and model column indexes stay equal.
        getTableHeader().setReorderingAllowed(false);
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        // The model index is used so that each renderer stays with its data, not with a screen
        // position.
        switch (convertColumnIndexToModel(column)) {
            case 1:
                return FileListPanel.getDateRendererOf(panel);
            case 2:
                return FileListPanel.getIconRendererOf(panel);
            case 3:
                return FileListPanel.getSorterOf(panel);
            // Column 0 falls through to the JTable default, which draws an icon because the model
            // declares Icon.class for it.
            default:
                return super.getCellRenderer(row, column);
        }
    }
}
