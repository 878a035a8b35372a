package com.elrorio.ftpapplet;

import javax.swing.tree.DefaultTreeCellRenderer;

/** Draws the directory chooser's folders. */
public class DirectoryCellRenderer extends DefaultTreeCellRenderer {

    public DirectoryCellRenderer(DirectoryChooserDialog dialog) {
    }
}
