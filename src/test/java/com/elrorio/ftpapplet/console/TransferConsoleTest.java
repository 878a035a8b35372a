package com.elrorio.ftpapplet.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.ftpapplet.AppContext2;
import com.elrorio.ftpapplet.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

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

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    @Test
    void logShowsTheHubsMessagesAndItsMenuCopiesAndClears() throws Exception {
        System.setProperty("user.home", home.toString());
        AtomicReference<MainFrame> f = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> f.set(new MainFrame()));
        try {
            TransferPanel panel = find(f.get().getContentPane(), TransferPanel.class);
            JTabbedPane tabs = find(panel, JTabbedPane.class);
            assertEquals(2, tabs.getTabCount());
            assertEquals(3, TransferPanel.tabsOf(panel).getTabCount());
            AppContext2 hub = TransferPanel.ownerOf(panel);
            JTextArea log = TransferPanel.logAreaOf(panel);

            hub.log("hub-line");
            for (int i = 0; i < 50 && !log.getText().contains("hub-line"); i++)
                Thread.sleep(100);
            assertTrue(log.getText().contains("hub-line"));

            SwingUtilities.invokeAndWait(() -> ((JMenuItem) TransferPanel.popupOf(panel).getComponent(0)).doClick());
            Object copied = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            assertTrue(copied.toString().contains("hub-line"));

            SwingUtilities.invokeAndWait(() -> ((JMenuItem) TransferPanel.popupOf(panel).getComponent(1)).doClick());
            assertEquals("", log.getText());
        } finally {
            SwingUtilities.invokeAndWait(f.get()::dispose);
        }
    }
}
