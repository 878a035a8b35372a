package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.config.Settings;

/** At exit: saves the settings file and deletes the registered temporary files. */
public class ExitHook extends Thread {

    public ExitHook(MainFrame frame) {
    }

    public void run() {
        Settings.flush();
        TempFileRegistry.deleteAll();
    }
}
