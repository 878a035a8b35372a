/*
 * Shows the text field's clipboard menu at the mouse position when a press or release is the
 * platform's popup trigger.
 */
package com.elrorio.ftpapplet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Opens a text field's copy/paste/cut menu on the popup trigger. */
public class PopupTrigger extends MouseAdapter {

    private final ClipboardTextField field;

    public PopupTrigger(ClipboardTextField field, Object unused) {
        this.field = field;
    }

    /**
     * Both press and release are checked because platforms differ in which of the two is the popup
     * trigger.
     */
    public void mousePressed(MouseEvent e) {
        show(e);
    }

    public void mouseReleased(MouseEvent e) {
        show(e);
    }

    private void show(MouseEvent e) {
        if (e.isPopupTrigger())
            ClipboardTextField.getPopupMenu(field).show(field, e.getX(), e.getY());
    }
}
