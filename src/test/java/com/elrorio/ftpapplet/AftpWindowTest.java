/*
 * Drives the main window against an AftpServer serving a temp folder. Each test opens a MainFrame
 * through MainWindowTest.start, connects a site through connect, then acts through the AppContext2
 * and polls the window's tables and the server folder with MainWindowTest.await, since listings
 * and transfers finish asynchronously. Teardown disposes every frame on the event thread and then
 * closes the server, so each test has to call connect, which creates the server.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.stubs.aftp.AftpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The accelerated protocol's site, connected from the main window against the stand-in server. */
class AftpWindowTest {

    @TempDir
    Path home;
    @TempDir
    File remote;
    /**
     * Every frame opened via MainWindowTest.start is added here, so close can dispose all of them.
     */
    private final List<MainFrame> frames = new ArrayList<>();
    /**
     * Created anew by each connect call and closed after each test.
     */
    private AftpServer server;

    @AfterEach
    void close() throws Exception {
        for (MainFrame f : frames)
            SwingUtilities.invokeAndWait(f::dispose);
        server.close();
    }

    private AppContext2 connect(MainFrame frame, String password) throws Exception {
        server = new AftpServer(remote, "user", "secret", 2, 3, null);
        SiteProfile site = new SiteProfile("aftp");
        site.setProtocol("aftp");
        site.setHost("127.0.0.1");
        // start(0) returns the port the server actually bound, which the site then uses.
        site.setPort(server.start(0));
        site.setUsername("user");
        // The password travels in the site's remote root field.
        site.setRemoteRoot(password);
        AppContext2 hub = SiteManagerTest.hub(frame);
        hub.setProfile(site);
        hub.connect();
        return hub;
    }

    @Test
    void connectsAndListsTheRemoteFolder() throws Exception {
        Files.write(new File(remote, "from-server.txt").toPath(), new byte[] {1});
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, "secret");
        JTable table = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        // The remote listing fills in later, so the test polls for the name before checking the
        // connection.
        MainWindowTest.await(() -> MainWindowTest.names(table).contains("from-server.txt"));
        assertTrue(hub.isConnected());
    }

    @Test
    void uploadsAndDownloadsFromTheWindow() throws Exception {
        byte[] data = new byte[3_000_000];
        new Random(9).nextBytes(data);
        File local = new File(home.toFile(), "big.bin");
        Files.write(local.toPath(), data);
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, "secret");
        JTable localTable = MainWindowTest.find(frame.getContentPane(), FileListPanel.class).getTable();
        JTable remoteTable = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(localTable).contains("big.bin"));
        MainWindowTest.select(localTable, "big.bin");
        hub.uploadSelected();
        // The test waits for both the table entry and the full length, since the name can appear
        // before all 3,000,000 bytes are written.
        MainWindowTest.await(() -> MainWindowTest.names(remoteTable).contains("big.bin") && new File(remote, "big.bin").length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(new File(remote, "big.bin").toPath()));

        // The local copy is deleted, so the bytes compared afterwards can only come from the
        // download.
        Files.delete(local.toPath());
        MainWindowTest.select(remoteTable, "big.bin");
        hub.downloadSelected();
        MainWindowTest.await(() -> local.length() == data.length && MainWindowTest.names(localTable).contains("big.bin"));
        assertTrue(Arrays.equals(data, Files.readAllBytes(local.toPath())));
    }

    @Test
    void resumesAnInterruptedDownloadFromTheWindow() throws Exception {
        byte[] data = new byte[1_000_000];
        new Random(11).nextBytes(data);
        Files.write(new File(remote, "part.bin").toPath(), data);
        // the interrupted download's first part; its first byte marks it, so the result shows it was kept
        byte[] expected = data.clone();
        expected[0] ^= 1;
        // Only the first 400,000 bytes of the marked copy exist locally. A full 1,000,000-byte
        // result equal to expected, with its flipped first byte, shows the download resumed at
        // 400,000 and kept the local part.
        File local = new File(home.toFile(), "part.bin");
        Files.write(local.toPath(), Arrays.copyOf(expected, 400_000));
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, "secret");
        JTable remoteTable = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(remoteTable).contains("part.bin"));
        MainWindowTest.select(remoteTable, "part.bin");
        hub.downloadSelected();
        MainWindowTest.await(() -> local.length() == data.length);
        assertArrayEquals(expected, Files.readAllBytes(local.toPath()));
    }

    @Test
    void makesRenamesStatsAndDeletesFromTheWindow() throws Exception {
        Files.write(new File(remote, "five.txt").toPath(), new byte[5]);
        new File(remote, "in").mkdir();
        new File(remote, "papers").mkdir();
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, "secret");
        JTable table = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(table).contains("five.txt"));
        // The model row is one past the name's index in names(table), and column 1 holds the
        // FileEntry carrying the size.
        FileEntry five = (FileEntry) table.getModel().getValueAt(MainWindowTest.names(table).indexOf("five.txt") + 1, 1);
        assertEquals(5L, five.getSize());

        // inside a folder, bare names are that folder's entries
        hub.setRemoteDirectory("/in");
        MainWindowTest.await(() -> !MainWindowTest.names(table).contains("five.txt"));
        // A bare name given as remote input while in /in makes the table show "docs" there.
        hub.handleRemoteInput("docs");
        MainWindowTest.await(() -> MainWindowTest.names(table).contains("docs"));
        // The rename stays inside /in, so it lands at in/papers even though a top-level "papers"
        // already exists.
        hub.renameRemote("docs", "papers", null);
        MainWindowTest.await(() -> MainWindowTest.names(table).contains("papers") && !MainWindowTest.names(table).contains("docs"));
        assertTrue(new File(remote, "in/papers").isDirectory());

        MainWindowTest.select(table, "papers");
        // invokeLater keeps the test thread free while the confirm dialog is modal. The test polls
        // until the dialog shows and then clicks its ActionButton on the event thread.
        SwingUtilities.invokeLater(() -> hub.showDeleteDialog(true));
        MainWindowTest.await(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof ConfirmDialog && w.isShowing())
                    return true;
            return false;
        });
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof ConfirmDialog && w.isShowing())
                    MainWindowTest.find(((ConfirmDialog) w).getContentPane(), ActionButton.class).doClick();
        });
        MainWindowTest.await(() -> !new File(remote, "in/papers").exists() && !MainWindowTest.names(table).contains("papers"));
        // The top-level "papers" survives, so the delete acted only on the selected /in/papers.
        assertTrue(new File(remote, "papers").isDirectory());
    }

    @Test
    void aBadPasswordLeavesTheSiteUnconnected() throws Exception {
        MainFrame frame = MainWindowTest.start(home, frames);
        // With the wrong password the hub stays unconnected, and an error dialog must appear for
        // MainWindowTest.errorDialog.
        AppContext2 hub = connect(frame, "wrong");
        assertFalse(hub.isConnected());
        MainWindowTest.errorDialog();
    }
}
