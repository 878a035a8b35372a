/*
 * Shows the transfer panel's popup menu at the pointer when a mouse press or release is the
 * platform's popup trigger.
 */
package com.elrorio.ftpapplet.console;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Opens the log's menu on the popup trigger. */
class LogAreaMouseListener extends MouseAdapter {

    private final TransferPanel panel;

    LogAreaMouseListener(TransferPanel panel) {
        this.panel = panel;
    }

    public void mousePressed(MouseEvent e) {
        show(e);
    }

    /**
     * Both press and release are checked because the popup trigger comes on a different one of
     * them depending on the platform.
     */
    public void mouseReleased(MouseEvent e) {
        show(e);
    }

    private void show(MouseEvent e) {
        if (e.isPopupTrigger())
            TransferPanel.popupOf(panel).show(e.getComponent(), e.getX(), e.getY());
    }
}
