/*
 * Builds a sortable four-column table of the remote folder inside a scroll pane, and wires
 * sorting, cell renderers, drag and drop, double-click opening and a context menu to it. The path
 * and the rows come from outside this class: setPath stores the path and reports it to the
 * context, and setEntries hands the rows to the table model on the event thread. reloadTable
 * refreshes the column headers and the popup labels from the context's messages.
 */
package com.elrorio.ftpapplet;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** The remote pane: the listing of the connected site's folder; empty until a site is connected. */
public class RemoteFileListPanel extends AbstractFilePanel implements DirectoryView {

    private final AppContext2 context;
    private final FileTableModel tableModel = new FileTableModel();
    private final JTable table = new JTable(tableModel);
    private final FilePopupMenu popupMenu;
    private String path;

    public RemoteFileListPanel(AppContext2 context, MessageBundle messages) {
        super(context);
        this.context = context;
        setLayout(new GridLayout(1, 0));
        // The sorter needs the table to map header clicks to model columns, and it listens on the
        // header for those clicks.
        tableModel.getSorter().setTable(table);
        table.getTableHeader().addMouseListener(tableModel.getSorter());
        table.getColumnModel().getColumn(1).setCellRenderer(new dateRendererType(context));
        table.getColumnModel().getColumn(2).setCellRenderer(new SizeCellRenderer(context));
        table.getColumnModel().getColumn(3).setCellRenderer(new DateCellRenderer(context));
        table.setDragEnabled(true);
        // One handler instance is set on both the table and the scroll pane, so a drop on the pane
        // outside the table's rows reaches the same handler.
        ToggleOptionB transferHandler = new ToggleOptionB(context);
        table.setTransferHandler(transferHandler);
        popupMenu = new FilePopupMenu("", messages, context, true);
        context.registerPopupMenu(this, popupMenu);
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click opens the selection; a single click only selects.
                if (e.getClickCount() == 2)
                    context.openSelected(true);
            }

            public void mouseReleased(MouseEvent e) {
                // The menu opens only on release, and only while the table is enabled and the
                // context allows popup menus.
                if (e.isPopupTrigger() && table.isEnabled() && context.isPopupMenuEnabled())
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        table.setPreferredScrollableViewportSize(new Dimension(200, context.getListHeight()));
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setTransferHandler(transferHandler);
        add(scrollPane);
        // Called last, once the table and the scroll pane are in place.
        initPanel();
    }

    public FilePopupMenu getPopupMenu() {
        return popupMenu;
    }

    public JTable getTable() {
        return table;
    }

    public FileTableModel getTableModel() {
        return tableModel;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        context.showPath(path, true);
    }

    public void setEntries(Vector entries) {
        // The model change runs later on the event dispatch thread, so this method can be called
        // from a worker thread. The vector is handed to the model as given.
        SwingUtilities.invokeLater(() -> {
            tableModel.setEntries(entries);
            tableModel.fireTableDataChanged();
        });
    }

    protected void reloadTable() {
        for (int i = 0; i < 4; i++) {
            tableModel.setColumnName(context.getMessage(""), i);
            table.getColumnModel().getColumn(i).setHeaderValue(tableModel.getColumnName(i));
        }
        // Changing a header value does not repaint the header on its own.
        table.getTableHeader().repaint();
        popupMenu.reloadLabels();
    }
}
