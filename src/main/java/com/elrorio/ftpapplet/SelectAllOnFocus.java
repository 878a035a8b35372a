package com.elrorio.ftpapplet;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/** Selects the input dialog's text when its field gets the focus. */
public class SelectAllOnFocus extends FocusAdapter {

    private final InputDialog dialog;

    public SelectAllOnFocus(InputDialog dialog) {
        this.dialog = dialog;
    }

    public void focusGained(FocusEvent e) {
        dialog.selectAllText();
    }
}
