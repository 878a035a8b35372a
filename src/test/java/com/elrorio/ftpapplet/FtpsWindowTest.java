/*
 * Tests FTPS sites from the main window against one FtpsServer shared by the class, which offers
 * explicit, implicit and client-certificate ports over serverDir. Each test opens a MainFrame and
 * gets an AppContext2, either filled directly by site or built through the site manager dialog.
 * Connecting waits on a modal certificate dialog, so acceptCertificate polls for it, clicks its
 * button and waits for isConnected. Actions go through the action bars via MainWindowTest.press
 * and answer. Results are checked on disk in server.home and in the window's tables, including the
 * finished-transfer table.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.filetransfer.FtpsServer;
import com.elrorio.ftpapplet.console.TransferPanel;
import com.elrorio.ftpapplet.site.ButtonPanel;
import com.elrorio.ftpapplet.site.FtpDialog;
import com.elrorio.ftpapplet.site.SiteProfile;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTPS sites (explicit and implicit TLS) from the main window, against Apache FtpServer. */
class FtpsWindowTest {

    @TempDir
    static File serverDir;
    static FtpsServer server;
    @TempDir
    Path home;
    private final List<MainFrame> frames = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        server = new FtpsServer(serverDir);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void close() throws Exception {
        for (MainFrame f : frames)
            SwingUtilities.invokeAndWait(f::dispose);
    }

    /**
     * Only fills the profile; the caller decides how to connect. The password travels in the
     * remote root field.
     */
    private static AppContext2 site(MainFrame frame, String protocol, int port, String password) {
        SiteProfile site = new SiteProfile(protocol);
        site.setProtocol(protocol);
        site.setHost("127.0.0.1");
        site.setPort(port);
        site.setUsername("u");
        site.setRemoteRoot(password);
        AppContext2 hub = SiteManagerTest.hub(frame);
        hub.setProfile(site);
        return hub;
    }

    /** Adds a site in the site manager and connects it with the manager's connect button, accepting the certificate. */
    private static AppContext2 fromSiteManager(MainFrame frame, String protocol, int port) throws Exception {
        AppContext2 hub = SiteManagerTest.hub(frame);
        FtpDialog d = SiteManagerTest.open(hub);
        SiteManagerTest.addSite(d, protocol + " site");
        SiteManagerTest.fill(d, protocol, port, "u", "p");
        // invokeLater is used because the click leads to the modal certificate dialog, which would
        // block invokeAndWait; the test thread accepts it afterwards.
        SwingUtilities.invokeLater(() -> MainWindowTest.find(d.getContentPane(), ButtonPanel.class).primaryButton.doClick());
        acceptCertificate(hub);
        return hub;
    }

    /** Connects; the certificate dialog shows the server's certificate and its OK button is pressed. */
    private static void connectAccepting(AppContext2 hub) throws Exception {
        // connect runs on its own thread because it waits until the certificate dialog is
        // answered.
        new Thread(hub::connect).start();
        acceptCertificate(hub);
    }

    private static void acceptCertificate(AppContext2 hub) throws Exception {
        MainWindowTest.await(() -> dialog(CertificateDialog.class) != null);
        SwingUtilities.invokeAndWait(() -> MainWindowTest.find(dialog(CertificateDialog.class).getContentPane(),
                ActionButton.class).doClick());
        MainWindowTest.await(hub::isConnected);
    }

    /**
     * Returns the first showing window of the given type, or null if none is up yet, which lets
     * await poll on it.
     */
    private static <T extends Window> T dialog(Class<T> type) {
        return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast)
                .findFirst().orElse(null);
    }

    /** Opens a dialog with a button of the remote action bar and types the text into it with Enter, or presses its OK button. */
    private static void answer(MainFrame frame, int button, Class<? extends Window> type, String text) throws Exception {
        // The boolean true selects the remote action bar, and button is the index within it.
        MainWindowTest.press(frame, true, button);
        MainWindowTest.await(() -> dialog(type) != null);
        SwingUtilities.invokeAndWait(() -> {
            JTextField field = MainWindowTest.find(dialog(type), JTextField.class);
            if (text == null) {
                MainWindowTest.find(dialog(type), ActionButton.class).doClick();
            } else {
                field.setText(text);
                // postActionEvent fires the field's action, as pressing Enter would.
                field.postActionEvent();
            }
        });
    }

    @Test
    void explicitSiteAcceptsTheCertificateBrowsesTransfersAndChangesFiles() throws Exception {
        File root = new File(server.home, "win");
        new File(root, "sub").mkdirs();
        Files.writeString(new File(root, "sub/inside.txt").toPath(), "i");
        Files.writeString(new File(root, "remote.txt").toPath(), "from server");
        Files.writeString(home.resolve("local.txt"), "from window");
        new File(home.toFile(), "tree/sub").mkdirs();
        Files.writeString(home.resolve("tree/sub/b.txt"), "b");
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = fromSiteManager(frame, "ftps", server.explicitPort);
        // Connecting from the site manager leaves a transfer mode set on the profile.
        assertTrue(hub.getProfile().getTransferMode() != null);
        JTable remote = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("win"));
        SwingUtilities.invokeAndWait(() -> hub.goTo("/win", true));
        JTable local = MainWindowTest.find(frame.getContentPane(), FileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("remote.txt"));

        MainWindowTest.select(remote, "sub");
        SwingUtilities.invokeAndWait(() -> hub.openSelected(true));
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("inside.txt"));
        SwingUtilities.invokeAndWait(() -> {
            // Opening row 0 from /win/sub brings the table back to a listing that shows "sub"
            // again.
            remote.setRowSelectionInterval(0, 0);
            hub.openSelected(true);
        });
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("sub"));

        MainWindowTest.await(() -> MainWindowTest.names(local).contains("local.txt"));
        MainWindowTest.select(local, "local.txt");
        // Local button 0 uploads the selection; 11 is the length of "from window", just as it is
        // of "from server" for the download.
        MainWindowTest.press(frame, false, 0);
        MainWindowTest.await(() -> new File(root, "local.txt").length() == 11 && MainWindowTest.names(remote).contains("local.txt"));
        MainWindowTest.select(remote, "remote.txt");
        MainWindowTest.press(frame, true, 0);
        MainWindowTest.await(() -> home.resolve("remote.txt").toFile().length() == 11);
        JTable done = MainWindowTest.find(frame.getContentPane(), TransferPanel.class).getSecondTable();
        // The second table lists finished transfers. Column 2 holds the size and column 3 the
        // percent, so both rows must read "11 100".
        MainWindowTest.await(() -> done.getRowCount() == 2);
        for (int row = 0; row < 2; row++) // the finished upload and download: the file's size, 100%
            assertEquals("11 100", done.getValueAt(row, 2) + " " + done.getValueAt(row, 3));

        new File(root, "rtree/x").mkdirs();
        Files.writeString(new File(root, "rtree/x/c.txt").toPath(), "c");
        // Remote button 4 makes the table show "rtree", which was created on disk after the last
        // listing.
        MainWindowTest.press(frame, true, 4);
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("rtree"));
        MainWindowTest.await(() -> MainWindowTest.names(local).contains("tree"));
        MainWindowTest.select(local, "tree");
        MainWindowTest.press(frame, false, 0);
        MainWindowTest.await(() -> new File(root, "tree/sub/b.txt").length() == 1 && MainWindowTest.names(remote).contains("tree"));
        MainWindowTest.select(remote, "rtree");
        MainWindowTest.press(frame, true, 0);
        MainWindowTest.await(() -> home.resolve("rtree/x/c.txt").toFile().length() == 1);

        MainWindowTest.select(remote, "remote.txt");
        // Remote buttons 2, 1 and 3 open the rename, new-folder and delete dialogs; a null text
        // presses the dialog's OK button instead of typing.
        answer(frame, 2, InputDialog.class, "renamed.txt");
        MainWindowTest.await(() -> !new File(root, "remote.txt").exists() && MainWindowTest.names(remote).contains("renamed.txt"));
        answer(frame, 1, RegionDialog.class, "folder");
        MainWindowTest.await(() -> new File(root, "folder").isDirectory() && MainWindowTest.names(remote).contains("folder"));
        MainWindowTest.select(remote, "folder");
        answer(frame, 3, ConfirmDialog.class, null);
        MainWindowTest.await(() -> !new File(root, "folder").exists());

        // The chooser selects the tree row whose text starts with "/win/sub" and confirms, and the
        // remote table must then list inside.txt.
        SwingUtilities.invokeLater(() -> new DirectoryChooserDialog(hub, true, frame, "").setVisible(true));
        MainWindowTest.await(() -> dialog(DirectoryChooserDialog.class) != null);
        SwingUtilities.invokeAndWait(() -> {
            JTree tree = MainWindowTest.find(dialog(DirectoryChooserDialog.class).getContentPane(), JTree.class);
            for (int row = 0; row < tree.getRowCount(); row++)
                if (tree.getPathForRow(row).getLastPathComponent().toString().startsWith("/win/sub"))
                    tree.setSelectionRow(row);
            MainWindowTest.find(dialog(DirectoryChooserDialog.class).getContentPane(), ActionButton.class).doClick();
        });
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("inside.txt"));
    }

    @Test
    void implicitSiteListsAndUploadsInAsciiModeWithTheServersLineEndings() throws Exception {
        Files.writeString(new File(server.home, "implicit.txt").toPath(), "x");
        Files.writeString(home.resolve("crlf.txt"), "a\r\nb\r\n");
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = fromSiteManager(frame, "ftps-implicit", server.implicitPort);
        JTable remote = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        JTable local = MainWindowTest.find(frame.getContentPane(), FileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("implicit.txt"));

        // Switches uploads to ASCII mode before the line-ending checks.
        SwingUtilities.invokeAndWait(() -> MainWindowTest.find(frame.getContentPane(), AsciiModeButton.class).doClick());
        String separator = System.getProperty("line.separator");
        // The JVM-wide separator is changed for this part and restored in finally, so later tests
        // see the original value.
        System.setProperty("line.separator", "\r\n");
        try {
            MainWindowTest.await(() -> MainWindowTest.names(local).contains("crlf.txt"));
            MainWindowTest.select(local, "crlf.txt");
            MainWindowTest.press(frame, false, 0);
            File uploaded = new File(server.home, "crlf.txt");
            // The 6-byte CRLF file is stored as "a\nb\n", 4 bytes on the server.
            MainWindowTest.await(() -> uploaded.length() == 4);
            assertEquals("a\nb\n", Files.readString(uploaded.toPath()));

            // "\n" lines go out as "\r\n": the wire counts 3 bytes of a 2-byte file
            System.setProperty("line.separator", "\n");
            Files.writeString(home.resolve("lf.txt"), "c\n");
            // Local button 4 makes lf.txt, written after the last listing, show in the local
            // table.
            MainWindowTest.press(frame, false, 4);
            MainWindowTest.await(() -> MainWindowTest.names(local).contains("lf.txt"));
            MainWindowTest.select(local, "lf.txt");
            MainWindowTest.press(frame, false, 0);
            MainWindowTest.await(() -> new File(server.home, "lf.txt").length() == 2);
        } finally {
            System.setProperty("line.separator", separator);
        }
        JTable done = MainWindowTest.find(frame.getContentPane(), TransferPanel.class).getSecondTable();
        MainWindowTest.await(() -> done.getRowCount() == 2);
        // The finished rows give the local sizes: 6 for crlf.txt and 2 for lf.txt, both at 100%.
        assertEquals("6 100", done.getValueAt(0, 2) + " " + done.getValueAt(0, 3));
        assertEquals("2 100", done.getValueAt(1, 2) + " " + done.getValueAt(1, 3));
    }

    @Test
    void siteWithAClientCertificateConnects() throws Exception {
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = site(frame, "ftps", server.clientCertPort, "p");
        // The profile is enabled, its comment holds the client keystore's path and its notes hold
        // "secret". Connecting to the client-certificate port must then succeed.
        hub.getProfile().setEnabled(true);
        hub.getProfile().setComment(server.clientKeyStore.getPath());
        hub.getProfile().setNotes("secret");
        connectAccepting(hub);
    }

    @Test
    void aWrongPasswordShowsTheErrorAndTheWindowStaysUsable() throws Exception {
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = site(frame, "ftps", server.explicitPort, "wrong");
        // With the wrong password, connect returns with the hub unconnected. The server's 530
        // reply must show up both in the console text area and in the error dialog.
        hub.connect();
        assertFalse(hub.isConnected());
        JTextArea console = MainWindowTest.find(MainWindowTest.find(frame.getContentPane(), TransferPanel.class), JTextArea.class);
        MainWindowTest.await(() -> console.getText().contains("530"));
        assertTrue(MainWindowTest.errorDialog().contains("530"));
        // A second hub with the right password on the same window must then connect, which shows
        // the window still works.
        connectAccepting(site(frame, "ftps", server.explicitPort, "p"));
    }
}
