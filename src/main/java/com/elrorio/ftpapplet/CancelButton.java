/*
 * A dialog button in the hub's colours that also passes its key events to the given key listener.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

/** The cancelling button of a dialog. */
public class CancelButton extends ButtonBase {

    public CancelButton(ActionListener listener, KeyListener keys, AppContext2 context, String text) {
        super(listener, context, text);
        addKeyListener(keys);
    }
}
