package com.elrorio.util.swing.border;

import javax.swing.border.EmptyBorder;

/** Blank room above a part of a dialog. */
public class SpacerBorder extends EmptyBorder {

    public SpacerBorder() {
        super(6, 0, 0, 0);
    }
}
