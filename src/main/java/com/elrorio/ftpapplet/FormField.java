package com.elrorio.ftpapplet;

import javax.swing.JTextField;

/** A text field with a button beside it (FormRowPanel); the button calls choose(). */
public abstract class FormField extends JTextField {

    protected FormField(int columns) {
        super(columns);
    }

    public abstract void choose();
}
