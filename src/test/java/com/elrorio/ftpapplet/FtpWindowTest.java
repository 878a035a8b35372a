/*
 * Connects an FTP site to an FtpTestServer from the main window and expects the licence check to
 * refuse it. The hub must stay unconnected, and the error dialog must show LicenseChecker's
 * message. Afterwards, opening a local folder must still refresh the local table, which shows the
 * window still works after the failure. try-with-resources closes the server, and close disposes
 * the frames.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.inet.transfer.FtpTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An FTP site on Apache FtpServer connected from the main window: the licence check refuses before the
 * connection, and the window goes on working.
 */
class FtpWindowTest {

    @TempDir
    Path home;
    private final List<MainFrame> frames = new ArrayList<>();

    @AfterEach
    void close() throws Exception {
        for (MainFrame f : frames)
            SwingUtilities.invokeAndWait(f::dispose);
    }

    @Test
    void theLicenceRefusalEndsTheConnectAndTheWindowStaysUsable() throws Exception {
        try (FtpTestServer server = new FtpTestServer(Files.createDirectory(home.resolve("server")))) {
            MainFrame frame = MainWindowTest.start(home, frames);
            SiteProfile site = new SiteProfile("ftp");
            site.setProtocol("ftp");
            site.setHost("127.0.0.1");
            site.setPort(server.port);
            site.setUsername("alice");
            // The password travels in the remote root field.
            site.setRemoteRoot("secret");
            AppContext2 hub = SiteManagerTest.hub(frame);
            hub.setProfile(site);
            hub.connect();
            assertFalse(hub.isConnected());
            // The expected text comes from a fresh LicenseChecker, so the check holds whatever
            // message it returns.
            assertEquals(new com.elrorio.util.LicenseChecker().getMessage(), MainWindowTest.errorDialog());

            // The folder is created after the failed connect, so seeing it listed proves the local
            // view refreshed later.
            Files.createDirectory(home.resolve("after"));
            hub.openLocalDirectory(home.toFile());
            JTable local = MainWindowTest.find(frame.getContentPane(), FileListPanel.class).getTable();
            MainWindowTest.await(() -> MainWindowTest.names(local).contains("after"));
        }
    }
}
