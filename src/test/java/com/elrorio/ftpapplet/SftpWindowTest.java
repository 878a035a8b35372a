/*
 * Drives the main window against a local SSH test server through the window's hub and its two file
 * tables, the way a user would. Each test starts a frame over the temporary home folder and points
 * the hub at the server through a site profile. It then polls table contents or files on either
 * side wherever results arrive later. The server is started before each test, and after the test
 * every recorded frame is disposed on the event thread before the server is closed.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.ftpapplet.console.TransferPanel;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.inet.ssh.SshTestServer;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An SFTP site, connected from the main window against MINA SSHD (password login). */
class SftpWindowTest {

    @TempDir
    Path home;
    /**
     * Handed to MainWindowTest.start; close disposes each frame it holds on the event thread.
     */
    private final List<MainFrame> frames = new ArrayList<>();
    /**
     * A fresh server for each test, so files written under its root by one test never show in
     * another.
     */
    private SshTestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new SshTestServer();
    }

    @AfterEach
    void close() throws Exception {
        for (MainFrame f : frames)
            SwingUtilities.invokeAndWait(f::dispose);
        server.close();
    }

    /**
     * Builds an sftp profile for user u at the server's port and makes it the hub's profile before
     * connecting. The password argument is stored through setRemoteRoot, and the wrong-password
     * test shows that this value decides whether login succeeds.
     */
    private AppContext2 connect(MainFrame frame, String password) {
        SiteProfile site = new SiteProfile("sftp");
        site.setProtocol("sftp");
        site.setHost("127.0.0.1");
        site.setPort(server.port());
        site.setUsername("u");
        site.setRemoteRoot(password);
        AppContext2 hub = SiteManagerTest.hub(frame);
        hub.setProfile(site);
        hub.connect();
        return hub;
    }

    @Test
    void listUploadDownloadRenameMakeFolderAndDelete() throws Exception {
        // Both contents are 11 characters long, so an 11-byte file on the far side marks each
        // transfer as complete.
        Files.writeString(server.root.resolve("remote.txt"), "from server");
        Files.writeString(home.resolve("local.txt"), "from window");
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, "p");
        JTable remote = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        JTable local = MainWindowTest.find(frame.getContentPane(), FileListPanel.class).getTable();
        // Listings fill in later, so the test waits for both names before selecting anything.
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("remote.txt"));
        MainWindowTest.await(() -> MainWindowTest.names(local).contains("local.txt"));

        MainWindowTest.select(local, "local.txt");
        hub.uploadSelected();
        Path uploaded = server.root.resolve("local.txt");
        MainWindowTest.await(() -> Files.exists(uploaded) && uploaded.toFile().length() == 11);

        MainWindowTest.select(remote, "remote.txt");
        hub.downloadSelected();
        MainWindowTest.await(() -> home.resolve("remote.txt").toFile().length() == 11);

        // Rename and make-folder are checked at once with no wait, so these hub calls have
        // finished their work by the time they return.
        hub.renameRemote("remote.txt", "renamed.txt", null);
        assertTrue(Files.exists(server.root.resolve("renamed.txt")));
        assertFalse(Files.exists(server.root.resolve("remote.txt")));

        // A plain name given to handleRemoteInput becomes a folder under the remote root.
        hub.handleRemoteInput("folder");
        assertTrue(Files.isDirectory(server.root.resolve("folder")));

        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("folder"));
        MainWindowTest.select(remote, "folder");
        // invokeLater returns at once, which leaves the test thread free to find the confirm
        // dialog and press its button.
        SwingUtilities.invokeLater(() -> hub.showDeleteDialog(true));
        MainWindowTest.await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ConfirmDialog && w.isShowing()));
        // The first ActionButton in the confirm dialog's content pane is pressed to approve the
        // delete.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof ConfirmDialog && w.isShowing())
                    MainWindowTest.find(((ConfirmDialog) w).getContentPane(), ActionButton.class).doClick();
        });
        MainWindowTest.await(() -> !Files.exists(server.root.resolve("folder")));
    }

    @Test
    void foldersWithoutFilesAreTransferredWithTheTransferButtons() throws Exception {
        // No file is created anywhere in this test, so only folder creation can satisfy the waits.
        Files.createDirectory(home.resolve("empty"));
        Files.createDirectories(server.root.resolve("outer").resolve("inner"));
        Files.createDirectories(server.root.resolve("outer").resolve("in")); // a name that begins another
        MainFrame frame = MainWindowTest.start(home, frames);
        connect(frame, "p");
        JTable remote = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        JTable local = MainWindowTest.find(frame.getContentPane(), FileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("outer"));
        MainWindowTest.await(() -> MainWindowTest.names(local).contains("empty"));

        MainWindowTest.select(local, "empty");
        // The false press sends the local selection to the server, as the wait on server.root
        // shows; the true press below brings the remote selection into home.
        MainWindowTest.press(frame, false, 0);
        MainWindowTest.await(() -> Files.isDirectory(server.root.resolve("empty")) && MainWindowTest.names(remote).contains("empty"));

        MainWindowTest.select(remote, "outer");
        MainWindowTest.press(frame, true, 0);
        // Both inner and in must arrive, so a prefix match that treated one name as the other
        // fails here.
        MainWindowTest.await(() -> Files.isDirectory(home.resolve("outer").resolve("inner")) && Files.isDirectory(home.resolve("outer").resolve("in")));
    }

    @Test
    void aWrongPasswordShowsTheAuthenticationError() throws Exception {
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, "wrong");
        // connect has already returned, and after the refused login the hub reports no connection.
        assertFalse(hub.isConnected());
        JTextArea console = MainWindowTest.find(MainWindowTest.find(frame.getContentPane(), TransferPanel.class), JTextArea.class);
        // The console is polled because its text may arrive after connect returns; the error
        // dialog must also mention the password.
        MainWindowTest.await(() -> console.getText().contains("password"));
        assertTrue(MainWindowTest.errorDialog().contains("password"));
    }
}
