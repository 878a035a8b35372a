package com.elrorio.ftpapplet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A double click in the directory chooser opens the folder. */
public class TreeMouseListener extends MouseAdapter {

    private final DirectoryChooserDialog dialog;

    public TreeMouseListener(DirectoryChooserDialog dialog) {
        this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
            dialog.handleEvent(e);
    }
}
