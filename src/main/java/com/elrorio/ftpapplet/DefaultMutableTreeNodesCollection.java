package com.elrorio.ftpapplet;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

/** A folder of the directory chooser: a remote path, or a local folder whose sub-folders are listed when opened. */
public class DefaultMutableTreeNodesCollection extends DefaultMutableTreeNode {

    final DirectoryChooserDialog dialog;
    private boolean local;
    boolean loaded;

    public DefaultMutableTreeNodesCollection(DirectoryChooserDialog dialog, Object folder) {
        super(folder);
        this.dialog = dialog;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isLeaf() {
        return !local;
    }

    File getFolder() {
        return getUserObject() instanceof File ? (File) getUserObject() : new File(getUserObject().toString());
    }
}
