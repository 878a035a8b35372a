/*
 * Action listener of the password dialog's cancel button: it marks the dialog unconfirmed, then
 * disposes of it.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Closes the password dialog unconfirmed. */
public class CancelButtonListener implements ActionListener {

    private final PasswordDialog dialog;

    public CancelButtonListener(PasswordDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Set before dispose, so anything that reads the result once the dialog is gone sees
        // false.
        PasswordDialog.setConfirmed(dialog, false);
        dialog.dispose();
    }
}
