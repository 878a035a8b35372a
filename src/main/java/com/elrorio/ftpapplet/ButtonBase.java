package com.elrorio.ftpapplet;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/** A button of the program's dialogs, in the hub's colours. */
public class ButtonBase extends JButton {

    public ButtonBase(ActionListener listener, AppContext2 context, String text) {
        super(text);
        setBackground(context.getButtonBackground());
        setForeground(context.getButtonForeground());
        addActionListener(listener);
    }

    public void handle() {
    }
}
