package com.elrorio.ftpapplet.console;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/** A right click on a console table selects the row under the pointer. */
class TabMouseListener extends MouseAdapter {

    TabMouseListener(TransferPanel panel) {
    }

    public void mousePressed(MouseEvent e) {
        JTable table = (JTable) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        if (row >= 0)
            table.setRowSelectionInterval(row, row);
    }
}
