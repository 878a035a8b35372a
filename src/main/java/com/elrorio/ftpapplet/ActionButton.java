/*
 * Button whose clicks reach the given action listener through ButtonBase, while its key presses
 * also go to a separate key listener.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

/** The confirming button of a dialog. */
public class ActionButton extends ButtonBase {

    public ActionButton(ActionListener listener, KeyListener keys, AppContext2 context, String text) {
        super(listener, context, text);
        addKeyListener(keys);
    }
}
