package com.elrorio.ftpapplet;

import javax.swing.JPanel;

/** The base of the local and remote panes. */
public abstract class AbstractFilePanel extends JPanel {

    private final AppContext2 context;

    protected AbstractFilePanel(AppContext2 context) {
        this.context = context;
    }

    protected void initPanel() {
        setBackground(context.getBackgroundColor());
    }
}
