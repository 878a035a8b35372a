/*
 * Sends each action event from the directory chooser's buttons to the dialog's handleEvent. The
 * dialog tells the buttons apart, so this listener keeps no state but the dialog.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The directory chooser's buttons. */
public class DirectoryActionListener implements ActionListener {

    private final DirectoryChooserDialog dialog;

    public DirectoryActionListener(DirectoryChooserDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.handleEvent(e);
    }
}
