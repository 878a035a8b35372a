/*
 * Browses a remote folder over SFTP in the window: an SshTestServer holds a folder my dir (its
 * name has a space) with inner.txt in it, a site pointing at that server is connected through the
 * hub, and the test opens the folder and comes back up by row 0. Each step checks both the listing
 * and the pane's path field. close disposes the frames and shuts the server down.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.ftpapplet.transfer.TransferFactory;
import com.elrorio.inet.ssh.SshTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Remote browsing in the window: into a folder (a name with a space) and back up, the path field following. */
class RemoteBrowsingTest {

    @TempDir
    Path home;
    private final List<MainFrame> frames = new ArrayList<>();
    private SshTestServer server;

    @AfterEach
    void close() throws Exception {
        for (MainFrame f : frames)
            SwingUtilities.invokeAndWait(f::dispose);
        server.close();
    }

    /**
     * Only selects the row (null selects row 0, the parent); hub.openSelected(true) then opens it
     * on the remote side.
     */
    private static void open(JTable table, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            int row = name == null ? 0 : MainWindowTest.names(table).indexOf(name) + 1;
            table.setRowSelectionInterval(row, row);
        });
    }

    @Test
    void intoAFolderAndBackUp() throws Exception {
        server = new SshTestServer();
        Files.createDirectories(server.root.resolve("my dir"));
        Files.writeString(server.root.resolve("my dir/inner.txt"), "x");
        MainFrame frame = MainWindowTest.start(home, frames);
        RemoteFileListPanel pane = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class);
        AppContext2 hub = SiteManagerTest.hub(frame);
        SiteProfile site = new SiteProfile();
        site.setProtocol(TransferFactory.SFTP);
        site.setHost("127.0.0.1");
        site.setPort(server.port());
        site.setUsername("u");
        site.setRemoteRoot("p");
        hub.setProfile(site);
        hub.connect();
        JTable remote = pane.getTable();
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("my dir"));
        // The path of the first listing, which the later checks compare against.
        String top = pane.getPath();

        open(remote, "my dir");
        hub.openSelected(true);
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("inner.txt"));
        // The folder is joined with a slash unless the path already ends in one: / becomes /my
        // dir, and /home becomes /home/my dir.
        assertEquals(top.endsWith("/") ? top + "my dir" : top + "/my dir", pane.getPath());

        open(remote, null);
        hub.openSelected(true);
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("my dir"));
        assertEquals(top, pane.getPath());
    }
}
