package com.elrorio.ftpapplet;

import javax.swing.JLabel;

/** The remote half of the status bar; enabled while a site is connected. */
public class RemoteStatusLabel extends JLabel {

    public RemoteStatusLabel(MainFrame frame, AppContext2 context, String text) {
        super(text);
        setForeground(context.getLabelForeground());
        context.registerRemoteStatus(this);
    }
}
