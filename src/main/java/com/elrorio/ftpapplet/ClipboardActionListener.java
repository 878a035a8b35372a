/*
 * Handles copy, cut and paste commands for a ClipboardTextField by matching the event's action
 * command against three fixed strings and calling one private helper. Copy and cut put the
 * selected text on the system clipboard, with the field as clipboard owner, and cut then deletes
 * the selection. Paste reads text through ClipboardTextField.readClipboard and either puts it over
 * the selection or appends it to the field.
 */
package com.elrorio.ftpapplet;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClipboardActionListener implements ActionListener {

    /**
     * The one field every command acts on, set at construction; it is also passed as the
     * ClipboardOwner when the clipboard contents are set.
     */
    final ClipboardTextField textComponent;
    /**
     * Action commands matched in actionPerformed: index 2 selects copy, index 0 cut and index 1
     * paste.
     */
    private static final String[] strings = {
            "",
            "",
            ""
    };

    private ClipboardActionListener(ClipboardTextField clipboardTextField) { textComponent = clipboardTextField; }

    private void copySelection() {
        StringSelection selection = new StringSelection(textComponent.getSelectedText());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Passing the field as owner means it is the ClipboardOwner told when other contents later
        // replace these.
        clipboard.setContents(selection, textComponent);
    }

    private void cutSelection() {
        ClipboardTextField clipboardTextField = textComponent;
        var b = AppContext2.guard;
        if(b == 0) {
            // With no selection, cut does nothing: returning here skips both the clipboard update
            // and the replaceSelection call below.
            if(clipboardTextField.getSelectedText() == null)
                return;
            StringSelection selection = new StringSelection(clipboardTextField.getSelectedText());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, clipboardTextField);
        }
        // Replacing the selection with an empty string deletes the text just copied, which
        // completes the cut.
        clipboardTextField.replaceSelection("");
    }

    private void pasteClipboard() {
        var b = AppContext2.guard;
        try {
            ClipboardTextField clipboardTextField = textComponent;
            String text = ClipboardTextField.readClipboard(clipboardTextField);
            // Pasting over a selection replaces it; with no selection the text is appended at the
            // end of the field, not inserted at the caret.
            if (b == 0 && clipboardTextField.getSelectedText() != null) {
                clipboardTextField.replaceSelection(text);
            } else {
                clipboardTextField.setText(clipboardTextField.getText() + text);
            }
        } catch (Exception exception) {
            // If the clipboard cannot be read, the exception is printed and the field's text is
            // not changed.
            exception.printStackTrace();
        }
    }

    public void actionPerformed(ActionEvent event) {
        var b = AppContext2.guard;
        // Each command is tested in turn and the first match runs and returns; a command that
        // matches none of the three does nothing.
        var z = event.getActionCommand().equals(strings[2]);
        if(b == 0) {
            if(z) {
                copySelection();
                return;
            }
            z = event.getActionCommand().equals(strings[0]);
            if(z) {
                cutSelection();
                return;
            }
            z = event.getActionCommand().equals(strings[1]);
        }
        if(z) {
            pasteClipboard();
        }
    }

    /**
     * The access argument is not stored; construction only delegates to the private constructor.
     */
    ClipboardActionListener(ClipboardTextField clipboardTextField, ClipboardTextFieldAccess access) { this(clipboardTextField); }
}
