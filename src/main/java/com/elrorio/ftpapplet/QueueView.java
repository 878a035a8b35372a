/*
 * Builds a row of five buttons, each running one context action with a remote flag that is the
 * opposite of local. The buttons are enabled and disabled only all together, and all of their
 * texts come from the context.
 */
package com.elrorio.ftpapplet;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/** The action bar under a pane: transfer, new folder, rename, delete, refresh. */
public class QueueView extends JPanel {

    private final JButton[] buttons = new JButton[5];
    private final AppContext2 context;

    public QueueView(boolean local, AppContext2 context) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.context = context;
        setBackground(context.getBackgroundColor());
        boolean remote = !local;
        // Order matters: button i runs actions[i], so this list and the buttons line up by index.
        Runnable[] actions = {
                () -> context.transferSelected(remote),
                () -> context.showNewFolderDialog(remote),
                () -> context.showRenameDialog(remote),
                () -> context.showDeleteDialog(remote),
                () -> context.refresh(remote) };
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a local variable so that each button's lambda captures its own fixed
            // action.
            Runnable action = actions[i];
            buttons[i] = new JButton();
            buttons[i].addActionListener(e -> action.run());
            add(buttons[i]);
        }
        refreshTexts();
    }

    public void enableActions() {
        setActionsEnabled(true);
    }

    public void disableActions() {
        setActionsEnabled(false);
    }

    private void setActionsEnabled(boolean enabled) {
        for (JButton b : buttons)
            b.setEnabled(enabled);
    }

    public void refreshTexts() {
        for (JButton b : buttons)
            b.setText(context.getString(""));
    }
}
