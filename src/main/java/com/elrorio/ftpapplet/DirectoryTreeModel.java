package com.elrorio.ftpapplet;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** The directory chooser's tree, whose local folders are listed when first asked for. */
public class DirectoryTreeModel extends DefaultTreeModel {

    private final DirectoryTreeSupport support;

    public DirectoryTreeModel(TreeNode root, DirectoryTreeSupport support) {
        super(root);
        this.support = support;
    }

    public int getChildCount(Object parent) {
        support.load(parent);
        return super.getChildCount(parent);
    }

    public Object getChild(Object parent, int index) {
        support.load(parent);
        return super.getChild(parent, index);
    }
}
