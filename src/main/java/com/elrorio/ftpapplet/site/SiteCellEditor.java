/*
 * Lets the site tree edit a node's label through the default tree editor, but refuses when nothing
 * is selected or the selection is the root.
 */
package com.elrorio.ftpapplet.site;

import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/** Edits a site's name in the tree; the tree's root is not edited. */
class SiteCellEditor extends DefaultTreeCellEditor {

    private final TreePanel panel;

    SiteCellEditor(TreePanel panel, JTree tree, DefaultTreeCellRenderer renderer) {
        super(tree, renderer);
        this.panel = panel;
    }

    public boolean isCellEditable(EventObject event) {
        TreePath path = tree.getSelectionPath();
        // A path count of 1 is the root alone; any site below it has a count of 2 or more.
        return super.isCellEditable(event) && path != null && path.getPathCount() > 1;
    }
}
