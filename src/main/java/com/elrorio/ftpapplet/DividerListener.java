package com.elrorio.ftpapplet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/** Lays the window out again when the divider between the panes and the console moves. */
public class DividerListener implements PropertyChangeListener {

    private final MainFrame frame;

    public DividerListener(MainFrame frame, Object unused) {
        this.frame = frame;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(e.getPropertyName()))
            frame.validate();
    }
}
