/*
 * A JTree that shows the directory chooser's folder model.
 */
package com.elrorio.ftpapplet;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** The directory chooser's tree. */
public class DirectoryTree extends JTree {

    public DirectoryTree(DirectoryChooserDialog dialog, TreeModel model) {
        super(model);
    }
}
