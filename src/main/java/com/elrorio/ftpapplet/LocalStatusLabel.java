package com.elrorio.ftpapplet;

import javax.swing.JLabel;

/** The local half of the status bar. */
public class LocalStatusLabel extends JLabel {

    public LocalStatusLabel(MainFrame frame, AppContext2 context, String text) {
        super(text);
        setForeground(context.getLabelForeground());
    }
}
