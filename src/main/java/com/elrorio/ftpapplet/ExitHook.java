package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.config.Settings;

/** At exit: saves the settings file. */
public class ExitHook extends Thread {

    public ExitHook(MainFrame frame) {
    }

    public void run() {
        Settings.flush();
    }
}
