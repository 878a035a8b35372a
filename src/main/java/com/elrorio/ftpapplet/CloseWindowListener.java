/*
 * Window listener for the directory chooser: when the user closes its window, the dialog is
 * disposed of.
 */
package com.elrorio.ftpapplet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the directory chooser's window disposes of it. */
public class CloseWindowListener extends WindowAdapter {

    private final DirectoryChooserDialog dialog;

    public CloseWindowListener(DirectoryChooserDialog dialog) {
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent e) {
        // Dispose, not just hide, so the window's native resources are released.
        dialog.dispose();
    }
}
