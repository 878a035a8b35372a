package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.site.SiteSelectionListener;

/** The anchor of the program's icons and images; listens to the site tree for the window (nothing to update). */
public class Resources implements SiteSelectionListener {

    public void selectionChanged() {
    }
}
