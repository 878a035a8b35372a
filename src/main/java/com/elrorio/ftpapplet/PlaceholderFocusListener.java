/*
 * When a text field loses focus, this ticks the settings panel's hidden box if the field's text
 * equals the stored placeholder text, and clears the box otherwise. It reaches the box through
 * SettingsPanel.getHiddenBox and keeps no state beyond the panel reference.
 */
package com.elrorio.ftpapplet;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class PlaceholderFocusListener extends FocusAdapter {

    PlaceholderFocusListener(SettingsPanel dfnPanel) {
        owner = dfnPanel;
    }

    public void focusLost(FocusEvent focusevent) {
        // The cast requires the listener to be attached only to JTextField sources; any other
        // source throws ClassCastException.
        JTextField textField = (JTextField) focusevent.getSource();
        // The comparison is exact and case-sensitive, so surrounding spaces make it fail and clear
        // the box.
        if (textField.getText().equals(placeholderText)) {
            SettingsPanel.getHiddenBox(owner)
                    .setSelected(true);
        } else {
            SettingsPanel.getHiddenBox(owner)
                    .setSelected(false);
        }
    }

    // unmasks a stored string
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Masks cycle by index modulo 5 and each char is XORed with its mask.
            switch (i % 5) {
                case 0:
                    mask = 91;
                    break;
                case 1:
                    mask = 121;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 74;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    final SettingsPanel owner;
    private final static String placeholderText;
    
    //Static init
    static{ 
    	// Set once at class load, before any focus event can compare against it.
    	placeholderText = decode("");
    }
    
}
