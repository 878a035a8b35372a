package com.elrorio.ftpapplet.site;

/** Told when the site tree's selection is reset. */
public interface SiteSelectionListener {

    void selectionChanged();
}
