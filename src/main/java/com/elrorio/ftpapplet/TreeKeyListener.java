package com.elrorio.ftpapplet;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Enter in the directory chooser opens the selected folder (or presses the focused button). */
public class TreeKeyListener extends KeyAdapter {

    private final DirectoryChooserDialog dialog;

    public TreeKeyListener(DirectoryChooserDialog dialog) {
        this.dialog = dialog;
    }

    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            dialog.handleEvent(e);
    }
}
