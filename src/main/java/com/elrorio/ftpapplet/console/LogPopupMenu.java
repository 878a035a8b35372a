package com.elrorio.ftpapplet.console;

import javax.swing.JPopupMenu;

/** The log's right-click menu: copy, clear. */
class LogPopupMenu extends JPopupMenu {

    static final String FIRST_COMMAND = "0";
    static final String SECOND_COMMAND = "1";
}
