/*
 * Pressing Enter in the password field runs the same steps as the OK button.
 */
package com.elrorio.ftpapplet;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Enter in the password field confirms the dialog. */
public class PasswordKeyListener extends KeyAdapter {

    private final PasswordDialog dialog;

    public PasswordKeyListener(PasswordDialog dialog, Object unused) {
        this.dialog = dialog;
    }

    public void keyReleased(KeyEvent e) {
        // Acts when the key is released. The OK action never reads its event, so null is passed.
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            new OkButtonListener(dialog).actionPerformed(null);
    }
}
