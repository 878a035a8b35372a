package com.elrorio.ftpapplet;

/** A control that does its own job when the window forwards its event. */
public interface ItemHandler {

    void handle();
}
