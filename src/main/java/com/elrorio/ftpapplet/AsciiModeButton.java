/*
 * A radio button whose item changes go to the main frame; when the frame calls handle(), the hub
 * switches to ASCII transfers, but only while this button is selected.
 */
package com.elrorio.ftpapplet;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/** Selects ASCII transfers. */
public class AsciiModeButton extends JRadioButton implements ItemHandler {

    private final AppContext2 context;

    public AsciiModeButton(MainFrame frame, AppContext2 context, ButtonGroup group) {
        super(context.getString(""));
        this.context = context;
        setBackground(context.getBackgroundColor());
        addItemListener(frame);
    }

    public void handle() {
        // Deselecting also fires an item event, so the check keeps that event from changing the
        // mode.
        if (isSelected())
            context.setBinaryMode(false);
    }
}
