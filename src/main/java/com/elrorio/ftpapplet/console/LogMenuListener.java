package com.elrorio.ftpapplet.console;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextArea;

/** Copy: the selected log text (all of it when none is selected) to the clipboard. Clear: empties the log. */
class LogMenuListener implements ActionListener {

    private final JTextArea log;

    LogMenuListener(JTextArea log) {
        this.log = log;
    }

    public void actionPerformed(ActionEvent e) {
        if (LogPopupMenu.FIRST_COMMAND.equals(e.getActionCommand())) {
            if (log.getSelectedText() == null)
                log.selectAll();
            log.copy();
        } else {
            log.setText("");
        }
    }
}
