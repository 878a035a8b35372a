/*
 * Runs the main window against a local WebDAV host over plain HTTP and HTTPS, connecting either
 * through the site manager or straight through the hub with a hand-built profile. Each test
 * creates its own host over dir, while home is the local folder the window lists. The tests cover
 * listing, uploading a file and a folder tree, downloading them back, resuming a partial download
 * and a refused login. Byte arrays are compared in full, so a transfer that drops or alters data
 * fails.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.filetransfer.WebDavHost;
import com.elrorio.ftpapplet.site.FtpDialog;
import com.elrorio.ftpapplet.site.SiteProfile;

import java.awt.Window;
import java.io.FileOutputStream;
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

/** A WebDAV site, connected from the main window against Tomcat's WebDAV servlet. */
class WebDavWindowTest {

    /**
     * The local folder the window starts in; dir holds the host's files and the certificate store,
     * so the two sides never share a path.
     */
    @TempDir
    Path home;
    @TempDir
    Path dir;
    private final List<MainFrame> frames = new ArrayList<>();
    private WebDavHost host;

    @AfterEach
    void close() throws Exception {
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
        // Every window is disposed before the host is closed.
        host.close();
    }

    /**
     * Builds a webdav profile whose host is the server's URL for the chosen scheme; the password
     * goes through setRemoteRoot, as in the SFTP tests.
     */
    private AppContext2 connect(MainFrame frame, boolean secure, String password) throws Exception {
        SiteProfile site = new SiteProfile("dav");
        site.setProtocol("webdav");
        site.setHost(host.url(secure));
        site.setUsername(WebDavHost.USER);
        site.setRemoteRoot(password);
        if (secure) {
            // For HTTPS, what the host accepts is written to accepted.p12 under the store password
            // kept. The profile is then enabled, with that path as its comment and the same
            // password as its notes.
            Path accepted = dir.resolve("accepted.p12");
            try (FileOutputStream out = new FileOutputStream(accepted.toFile())) {
                host.accepted().store(out, "kept".toCharArray());
            }
            site.setEnabled(true);
            site.setComment(accepted.toString());
            site.setNotes("kept");
        }
        AppContext2 hub = SiteManagerTest.hub(frame);
        hub.setProfile(site);
        hub.connect();
        return hub;
    }

    @Test
    void connectsFromTheSiteManager() throws Exception {
        host = new WebDavHost(dir);
        Files.write(host.root.resolve("from-server.txt"), new byte[] {1});
        MainFrame frame = MainWindowTest.start(home, frames);
        FtpDialog d = SiteManagerTest.open(SiteManagerTest.hub(frame));
        SiteManagerTest.addSite(d, "dav site");
        SiteManagerTest.fill(d, "webdav", 0, WebDavHost.USER, WebDavHost.PASSWORD);
        SwingUtilities.invokeAndWait(() -> {
            SettingsPanel.getHostField(d.getListPanel()).setText(host.url(false));
            MainWindowTest.find(d.getContentPane(), com.elrorio.ftpapplet.site.ButtonPanel.class).primaryButton.doClick();
        });
        JTable table = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(table).contains("from-server.txt"));
    }

    @Test
    void connectsOverHttpsWithTheAcceptedCertificateAndLists() throws Exception {
        host = new WebDavHost(dir);
        Files.write(host.root.resolve("from-server.txt"), new byte[] {1});
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, true, WebDavHost.PASSWORD);
        JTable table = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(table).contains("from-server.txt"));
        assertTrue(hub.isConnected());
    }

    @Test
    void uploadsAFileAndATreeAndDownloadsThemBack() throws Exception {
        host = new WebDavHost(dir);
        // A Random with a fixed seed makes the 300,000 bytes the same on every run.
        byte[] big = new byte[300_000];
        new Random(3).nextBytes(big);
        Files.write(home.resolve("one.bin"), big);
        Files.createDirectories(home.resolve("tree/sub"));
        Files.write(home.resolve("tree/sub/b.bin"), new byte[] {4, 5, 6});
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, false, WebDavHost.PASSWORD);
        JTable local = MainWindowTest.find(frame.getContentPane(), FileListPanel.class).getTable();
        JTable remote = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(local).contains("tree"));
        // The file and the folder are selected together, so one upload must handle a plain file
        // and a tree with a nested file.
        MainWindowTest.select(local, "one.bin", "tree");
        hub.uploadSelected();
        // The wait needs both names in the remote listing and the nested file at its full 3 bytes.
        MainWindowTest.await(() -> MainWindowTest.names(remote).containsAll(List.of("one.bin", "tree"))
                && host.root.resolve("tree/sub/b.bin").toFile().length() == 3);
        assertArrayEquals(big, Files.readAllBytes(host.root.resolve("one.bin")));

        // The local copies are deleted first, so the download must recreate them; tree/sub stays,
        // and b.bin must come back inside it.
        Files.delete(home.resolve("one.bin"));
        Files.delete(home.resolve("tree/sub/b.bin"));
        MainWindowTest.select(remote, "one.bin", "tree");
        hub.downloadSelected();
        MainWindowTest.await(() -> home.resolve("one.bin").toFile().length() == big.length
                && home.resolve("tree/sub/b.bin").toFile().length() == 3);
        assertArrayEquals(big, Files.readAllBytes(home.resolve("one.bin")));
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(home.resolve("tree/sub/b.bin")));
    }

    @Test
    void resumesAnInterruptedDownloadFromTheWindow() throws Exception {
        host = new WebDavHost(dir);
        byte[] data = new byte[300_000];
        new Random(5).nextBytes(data);
        Files.write(host.root.resolve("part.bin"), data);
        // the interrupted download's first part; its first byte marks it, so the result shows it was kept
        byte[] expected = data.clone();
        expected[0] ^= 1;
        // Only the first 100,000 of the 300,000 bytes are on disk. A resumed download fetches the
        // last 200,000, while a fresh one would overwrite byte 0 and fail the final comparison.
        Files.write(home.resolve("part.bin"), Arrays.copyOf(expected, 100_000));
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, false, WebDavHost.PASSWORD);
        JTable remote = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("part.bin"));
        MainWindowTest.select(remote, "part.bin");
        hub.downloadSelected();
        // The wait ends when the file reaches the full 300,000 bytes.
        MainWindowTest.await(() -> home.resolve("part.bin").toFile().length() == data.length);
        assertArrayEquals(expected, Files.readAllBytes(home.resolve("part.bin")));
    }

    @Test
    void aWrongPasswordLeavesTheSiteUnconnected() throws Exception {
        host = new WebDavHost(dir);
        MainFrame frame = MainWindowTest.start(home, frames);
        assertFalse(connect(frame, false, "wrong").isConnected());
        // Its text is not checked here, unlike in the SFTP test.
        MainWindowTest.errorDialog();
    }
}
