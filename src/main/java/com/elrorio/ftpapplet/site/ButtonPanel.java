/*
 * Lays out two right-aligned buttons for the site manager dialog: the first reconnects to the
 * chosen site and the second closes the dialog. Both are SiteButtons that listen to site
 * selection, but only the first reacts, enabling itself when the selected tree node is a non-root
 * SiteProfile.
 */
package com.elrorio.ftpapplet.site;

import com.elrorio.ftpapplet.AppContext2;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/** The site manager's buttons: connect to the selected site, and close. Connect is enabled on a site. */
public class ButtonPanel extends JPanel {

    public final SiteButton primaryButton;
    public final SiteButton secondaryButton;

    public ButtonPanel(FtpDialog dialog, AppContext2 context) {
        super(new FlowLayout(FlowLayout.RIGHT));
        setBackground(context.getBackgroundColor());
        primaryButton = new SiteButton(dialog, true);
        secondaryButton = new SiteButton(dialog, false);
        primaryButton.addActionListener(e -> dialog.reconnect());
        secondaryButton.addActionListener(e -> dialog.closeDialog());
        add(primaryButton);
        add(secondaryButton);
    }

    public void setButtonsEnabled(boolean enabled) {
        // Only the connect button is changed; the close button stays enabled.
        primaryButton.setEnabled(enabled);
    }

    /** A button that follows the site tree's selection. */
    public static class SiteButton extends JButton implements SiteSelectionListener {

        private final FtpDialog dialog;
        private final boolean needsSite;

        SiteButton(FtpDialog dialog, boolean needsSite) {
            this.dialog = dialog;
            this.needsSite = needsSite;
        }

        public void selectionChanged() {
            // Until the dialog's navigator exists, a selection change leaves the button as it is.
            if (needsSite && dialog.navigator != null) {
                Object selected = TreePanel.getTree(dialog.navigator).getLastSelectedPathComponent();
                // A node that is not a SiteProfile, no selection, or a profile marked root (as the
                // tree menu's folders are) disables the button.
                setEnabled(selected instanceof SiteProfile && !((SiteProfile) selected).isRoot());
            }
        }
    }
}
