package com.elrorio.ftpapplet;

import java.awt.Color;

/** Reads a colour setting (#rrggbb or a number); null when it is not one. */
public class ColorLoader {

    public static Color load(String spec) {
        try {
            return spec == null ? null : Color.decode(spec.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
