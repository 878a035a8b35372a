/*
 * The context menu of one file pane has four items, each bound to the hub for that pane's side:
 * open the selection, or show the rename, new folder or delete dialog. The enable setters let the
 * owner turn single items on or off. reloadLabels sets all four texts from the message bundle and
 * can be called again to refresh them.
 */
package com.elrorio.ftpapplet;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** The right-click menu of a pane: open, rename, new folder, delete. */
public class FilePopupMenu extends JPopupMenu {

    private final MessageBundle messages;
    private final JMenuItem open = new JMenuItem();
    private final JMenuItem rename = new JMenuItem();
    private final JMenuItem newFolder = new JMenuItem();
    private final JMenuItem delete = new JMenuItem();

    public FilePopupMenu(String title, MessageBundle messages, AppContext2 context, boolean remote) {
        super(title);
        this.messages = messages;
        // The remote flag is captured in each action, so one menu class serves both the local and
        // the remote pane.
        open.addActionListener(e -> context.openSelected(remote));
        rename.addActionListener(e -> context.showRenameDialog(remote));
        newFolder.addActionListener(e -> context.showNewFolderDialog(remote));
        delete.addActionListener(e -> context.showDeleteDialog(remote));
        add(open);
        add(rename);
        add(newFolder);
        add(delete);
        // Called after all four items are added, so each of them gets a text.
        reloadLabels();
    }

    public void setOpenEnabled(boolean enabled) {
        open.setEnabled(enabled);
    }

    public void setRenameEnabled(boolean enabled) {
        rename.setEnabled(enabled);
    }

    public void setNewFolderEnabled(boolean enabled) {
        newFolder.setEnabled(enabled);
    }

    public void setDeleteEnabled(boolean enabled) {
        delete.setEnabled(enabled);
    }

    /**
     * Only the open item's text can be set on its own, and a later reloadLabels overwrites it.
     */
    public void setOpenLabel(String label) {
        open.setText(label);
    }

    public void reloadLabels() {
        for (JMenuItem item : new JMenuItem[] { open, rename, newFolder, delete })
            item.setText(messages.getMessage(""));
    }
}
