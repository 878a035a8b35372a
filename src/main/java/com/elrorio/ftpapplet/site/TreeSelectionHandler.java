package com.elrorio.ftpapplet.site;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/** Passes the site tree's selection on to the tree panel's listeners. */
class TreeSelectionHandler implements TreeSelectionListener {

    private final TreePanel panel;

    TreeSelectionHandler(TreePanel panel) {
        this.panel = panel;
    }

    public void valueChanged(TreeSelectionEvent e) {
        TreePanel.fireListeners(panel);
    }
}
