/*
 * An icon button, with a second icon while pressed, that calls choose() on the field it belongs
 * to.
 */
package com.elrorio.ftpapplet;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/** The button beside a path field. */
public class FieldButton extends JButton {

    public FieldButton(FormField field, ImageIcon icon, ImageIcon pressedIcon) {
        super(icon);
        setPressedIcon(pressedIcon);
        addActionListener(e -> field.choose());
    }
}
