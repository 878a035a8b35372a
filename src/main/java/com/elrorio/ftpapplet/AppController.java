/*
 * Declares what panels and dialogs call on the hub: colours, text lookups, owners for dialogs, a
 * busy pair, the listing's filter and sorting settings. It also holds one static helper.
 */
package com.elrorio.ftpapplet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * What the panels and dialogs need from the program's hub (AppContext2).
 */
public interface AppController {

    Component getRootComponent();

    Color getBackgroundColor();

    String getString(String key);

    String getMessage(String key);

    Component getParentFrame();

    JFrame getDialogOwner();

    void beginBusy();

    void endBusy();

    String getFileFilter();

    boolean isFilterInverted();

    boolean isShowHidden();

    void sortFiles(Vector files, int from, int to);

    /**
     * Static, so callers can centre any window without a hub instance; the work is done by
     * AppContext2.centerWindow.
     */
    static void centerWindow(Window w) {
        AppContext2.centerWindow(w);
    }
}
