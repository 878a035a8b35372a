/*
 * Copies the typed password into the dialog as a string and marks the dialog confirmed before
 * disposing it, so both values are in place once the dialog closes.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Confirms the password dialog with the typed password. */
public class OkButtonListener implements ActionListener {

    private final PasswordDialog dialog;

    public OkButtonListener(PasswordDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        PasswordDialog.setPassword(dialog, new String(PasswordDialog.getPasswordField(dialog).getPassword()));
        PasswordDialog.setConfirmed(dialog, true);
        dialog.dispose();
    }
}
