/*
 * Handles action events for the comment settings of a SettingsPanel. One command opens a file
 * chooser and copies the chosen file's absolute path into the comment field. The other command,
 * fired by a check box, enables or disables the comment and notes labels, their fields and the
 * browse button together. Both commands come from the string table built once in the static block.
 * The panel's parts are reached through SettingsPanel's static accessors.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;

class CheckBoxListener implements ActionListener {
    final SettingsPanel panel;

    private static final String[] strings;

    static {
        // Builds two command strings by XOR-ing each character with a key picked by its position
        // modulo 5, then interning.
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int index = i;
            char[] target = chars;
            target[index] = (char) (target[index] ^ (i % 5 == 0 ? 69
                    : i % 5 == 1 ? 33 : i % 5 == 2 ? 56 : i % 5 == 3 ? 32 : 98));
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; length > i; i++) {
            int index = i;
            char[] target = chars;
            target[index] = (char) (target[index] ^ (i % 5 == 0 ? 69
                    : i % 5 == 1 ? 33 : i % 5 == 2 ? 56 : i % 5 == 3 ? 32 : 98));
        }
        decoded[1] = new String(chars).intern();
        strings = decoded;
    }

    private CheckBoxListener(SettingsPanel settingsPanel) {
        this.panel = settingsPanel;
    }

    public void actionPerformed(ActionEvent event) {
        int guard = AppContext2.guard;
        // The browse command counts only when the source is not a JCheckBox, so a check box event
        // falls through to the second command test.
        boolean matches = event.getActionCommand().equals(strings[0]) && !(event.getSource() instanceof JCheckBox);
        if (guard == 0) {
            if (matches) {
                // Cancelling the chooser leaves the comment field unchanged.
                if (SettingsPanel.getCommentFileChooser(this.panel).showOpenDialog(this.panel) == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = SettingsPanel.getCommentFileChooser(this.panel).getSelectedFile();
                    SettingsPanel.getCommentField(this.panel).setText(selectedFile.getAbsolutePath());
                }
                // With guard at 0 this always returns, so the browse command never reaches the
                // check-box cast below.
                if (guard == 0)
                    return;
            }
            matches = event.getActionCommand().equals(strings[1]);
        }
        if (!matches)
            return;
        // The second command is expected only from a JCheckBox; any other source would throw
        // ClassCastException here.
        JCheckBox checkBox = (JCheckBox) event.getSource();
        // All five controls follow the box's current selection, so they are always enabled or
        // disabled as one group.
        SettingsPanel.getCommentLabel(this.panel).setEnabled(checkBox.isSelected());
        SettingsPanel.getCommentField(this.panel).setEnabled(checkBox.isSelected());
        SettingsPanel.getNotesLabel(this.panel).setEnabled(checkBox.isSelected());
        SettingsPanel.getNotesField(this.panel).setEnabled(checkBox.isSelected());
        SettingsPanel.getCommentBrowseButton(this.panel).setEnabled(checkBox.isSelected());
    }

    /**
     * Delegates to the private constructor and keeps only the panel.
     */
    CheckBoxListener(SettingsPanel settingsPanel, ListenerHelper listenerHelper) {
        this(settingsPanel);
    }
}
