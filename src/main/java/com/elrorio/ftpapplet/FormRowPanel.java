/*
 * Lays out a form field beside a FieldButton in a single row. The field sits in column 1 and takes
 * any extra width, a 5-pixel column separates them, and the button sits in column 3. Both
 * constructors give the button the shared icon in both of its icon slots and take the panel
 * background from the controller. The second constructor also sets whether the button is enabled.
 */
package com.elrorio.ftpapplet;

import cz.autel.dmi.HIGConstraints;
import cz.autel.dmi.HIGLayout;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class FormRowPanel extends JPanel {

    /**
     * The field must be stored before building the layout, because the layout adds it.
     */
    public FormRowPanel(FormField component, Color c, AppController applet) {
        this.component = component;
        buildLayout(c);
        setBackground(applet.getBackgroundColor());
    }

    public FormRowPanel(FormField component, Color c, AppController applet, boolean enabled) {
        this.component = component;
        // The enabled flag applies only to the button; the field is left as it is.
        buildLayoutEnabled(c, enabled);
        setBackground(applet.getBackgroundColor());
    }

    private void buildLayoutEnabled(Color color, boolean enabled) {
        FieldButton p = new FieldButton(component,
                FormRowPanel.icon, FormRowPanel.icon);
        p.setBackground(color);
        p.setEnabled(enabled);
        // Three columns with a fixed 5-pixel gap in the middle and one row; rc positions are
        // 1-based.
        HIGLayout l = new HIGLayout(new int[] { 0, 5, 0 }, new int[] { 0 });
        HIGConstraints c = new HIGConstraints();
        // Weight 1 on column 1 alone makes the field absorb all extra width while the button keeps
        // its own.
        l.setColumnWeight(1, 1);
        setLayout(l);
        add(component, c.rc(1, 1));
        add(p, c.rc(1, 3));
    }

    private void buildLayout(Color color) {
        FieldButton p = new FieldButton(component,
                FormRowPanel.icon, FormRowPanel.icon);
        p.setBackground(color);
        HIGLayout l = new HIGLayout(new int[] { 0, 5, 0 }, new int[] { 0 });
        HIGConstraints c = new HIGConstraints();
        l.setColumnWeight(1, 1);
        setLayout(l);
        add(component, c.rc(1, 1));
        add(p, c.rc(1, 3));
    }

    // unmasks a stored string
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Same XOR decoding as elsewhere, using this class's five masks selected by index
            // modulo 5.
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private FormField component;
    static final byte emptyBytes[] = new byte[0];
    private static final String iconResource;
    static final ImageIcon icon;
    
    //Static init
    static{
        iconResource = decode("");
        // Loaded once in the static block, so every row shares one ImageIcon.
        icon = new ImageIcon(FormRowPanel.class.getResource(iconResource));
    }
}
