/*
 * Checks the main window's console: the outer tabbed pane has two tabs and the panel's own tabs
 * three, and text logged through the hub shows in the log area. It also checks that the log's
 * popup menu copies to the system clipboard and clears. The frame is disposed in finally, so a
 * failed assertion still closes the window.
 */
package com.elrorio.ftpapplet.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.elrorio.ftpapplet.MainWindowTest.find;

import com.elrorio.ftpapplet.AppContext2;
import com.elrorio.ftpapplet.MainFrame;
import com.elrorio.ftpapplet.MainWindowTest;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console of the main window: its tabs, the log the hub writes, and the log menu's copy and clear. */
class TransferConsoleTest {

    @TempDir
    Path home;

    @Test
    void logShowsTheHubsMessagesAndItsMenuCopiesAndClears() throws Exception {
        MainFrame frame = MainWindowTest.start(home, new ArrayList<>());
        try {
            TransferPanel panel = find(frame.getContentPane(), TransferPanel.class);
            JTabbedPane tabs = find(panel, JTabbedPane.class);
            assertEquals(2, tabs.getTabCount());
            assertEquals(3, TransferPanel.tabsOf(panel).getTabCount());
            AppContext2 hub = TransferPanel.ownerOf(panel);
            JTextArea log = TransferPanel.logAreaOf(panel);

            hub.log("hub-line");
            // The log may update after log returns, so the text is polled up to 50 times at 100 ms
            // each, about five seconds in all.
            for (int i = 0; i < 50 && !log.getText().contains("hub-line"); i++)
                Thread.sleep(100);
            assertTrue(log.getText().contains("hub-line"));

            // Item 0 copies; the clipboard is read right away, since the copy has run once
            // invokeAndWait returns.
            SwingUtilities.invokeAndWait(() -> ((JMenuItem) TransferPanel.popupOf(panel).getComponent(0)).doClick());
            Object copied = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            assertTrue(copied.toString().contains("hub-line"));

            // Item 1 clears the area to the empty string.
            SwingUtilities.invokeAndWait(() -> ((JMenuItem) TransferPanel.popupOf(panel).getComponent(1)).doClick());
            assertEquals("", log.getText());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
