/*
 * Serves the site dialog in two roles. It is a four-item popup on the site tree whose items call
 * run with their index: 0 adds a site, 1 creates a folder, 2 renames and 3 deletes the selected
 * node. It is also a listener on the site form's fields that records unsaved edits. Edits count
 * only while tracking is on, so the dialog can fill the form without marking it modified.
 */
package com.elrorio.ftpapplet.site;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

/**
 * The site tree's menu (new site, new folder, rename, delete), and the tracker of unsaved edits in the site form.
 */
public class DialogPopupMenu extends JPopupMenu implements ItemListener, DocumentListener, ChangeListener {

    private final FtpDialog dialog;
    private final JMenuItem[] items = new JMenuItem[4];
    private boolean tracking;
    private boolean modified;

    public DialogPopupMenu(FtpDialog dialog, Object unused) {
        this.dialog = dialog;
        for (int i = 0; i < items.length; i++) {
            // The loop index is copied into a final local so each item's lambda keeps its own
            // action number.
            final int action = i;
            items[i] = add(new JMenuItem());
            items[i].addActionListener(e -> run(action));
        }
    }

    private void run(int action) {
        TreePanel tree = dialog.navigator;
        try {
            if (action == 0) {
                tree.addNode();
            } else if (action == 1) {
                // A folder is a SiteProfile flagged as root. It goes into the tree model first to
                // get its path, then into the store, which is saved at once before the new node is
                // selected.
                SiteStorage store = TreePanel.getStore(tree);
                SiteProfile folder = store.createSite("");
                folder.setRoot(true);
                TreePath path = new TreePath(((SiteTreeModel) TreePanel.getTree(tree).getModel()).addSite(folder).getPath());
                store.addSite(folder);
                store.save();
                tree.selectPath(path);
            } else {
                TreePath path = TreePanel.getTree(tree).getSelectionPath();
                // Nothing happens without a selection, or when only the tree's root is selected,
                // since its path count is 1.
                if (path == null || path.getPathCount() < 2)
                    return;
                if (action == 2)
                    tree.renameNode((SiteProfile) path.getLastPathComponent());
                else
                    tree.deleteNode();
            }
        } catch (Exception e) {
            // Any failure is printed and shown in a message over the tree, and the menu stays
            // usable.
            e.printStackTrace();
            JOptionPane.showMessageDialog(TreePanel.getTree(tree), e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Enables the items; the first call puts the menu on the site tree. */
    public void setItemsEnabled(boolean enabled) {
        for (JMenuItem item : items)
            item.setEnabled(enabled);
        // Once the navigator exists, each call attaches this menu to the site tree; before that,
        // only the items change.
        if (dialog.navigator != null)
            TreePanel.getTree(dialog.navigator).setComponentPopupMenu(this);
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * A field change while tracking is off leaves modified as it is; only setModified clears it.
     */
    private void changed() {
        if (tracking)
            modified = true;
    }

    public void itemStateChanged(ItemEvent e) {
        // Item, document and change events from the form's fields all end up here.
        changed();
    }

    public void insertUpdate(DocumentEvent e) {
        changed();
    }

    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    public void changedUpdate(DocumentEvent e) {
        changed();
    }

    public void stateChanged(ChangeEvent e) {
        changed();
    }
}
