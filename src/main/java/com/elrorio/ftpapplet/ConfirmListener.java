/*
 * Action listener for a SettingsDialog's confirm control. It asks the dialog to save and, when
 * saving succeeds, shows a plain message over the context's root component, then closes the
 * dialog. Message and title text are looked up in the context's resources with keys from the
 * string table built in the static block.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ConfirmListener implements ActionListener {
    final SettingsDialog dialog;

    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int index = i;
            char[] target = chars;
            target[index] = (char) (target[index] ^ (i % 5 == 0 ? 11
                    : i % 5 == 1 ? 88 : i % 5 == 2 ? 31 : i % 5 == 3 ? 41 : 118));
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; length > i; i++) {
            int index = i;
            char[] target = chars;
            target[index] = (char) (target[index] ^ (i % 5 == 0 ? 11
                    : i % 5 == 1 ? 88 : i % 5 == 2 ? 31 : i % 5 == 3 ? 41 : 118));
        }
        decoded[1] = new String(chars).intern();
        strings = decoded;
    }

    ConfirmListener(SettingsDialog settingsDialog) {
        this.dialog = settingsDialog;
    }

    public void actionPerformed(ActionEvent event) {
        // doSave runs first. When it reports failure and guard is 0, the method returns before
        // closeFrom, leaving the dialog open for correction.
        boolean saved = SettingsDialog.doSave(this.dialog);
        if (AppContext2.guard == 0) {
            if (!saved)
                return;
            // Message type -1 is JOptionPane.PLAIN_MESSAGE, so no icon is shown. strings[1] keys
            // the message and strings[0] the title.
            JOptionPane.showMessageDialog(
                    SettingsDialog.getContext(this.dialog).getRootComponent(),
                    SettingsDialog.getContext(this.dialog).getResources().getString(strings[1]),
                    SettingsDialog.getContext(this.dialog).getResources().getString(strings[0]),
                    -1);
        }
        // Runs only after the user dismisses the modal message dialog.
        SettingsDialog.closeFrom(this.dialog);
    }
}
