/*
 * After each key is released, the dialog's buttons are enabled only while the field holds
 * something other than spaces.
 */
package com.elrorio.ftpapplet;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Enables the dialog's confirm button once a name is typed. */
public class RegionDialogKeyListener extends KeyAdapter {

    private final RegionDialog dialog;

    public RegionDialogKeyListener(RegionDialog dialog, Object unused) {
        this.dialog = dialog;
    }

    public void keyReleased(KeyEvent e) {
        ButtonPanel buttons = RegionDialog.getExtraPanel(dialog);
        // Without the extra panel nothing changes. A field containing only spaces counts as empty.
        if (buttons != null)
            buttons.setButtonsEnabled(RegionDialog.getTextField(dialog).getText().trim().length() > 0);
    }
}
