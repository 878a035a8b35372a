/*
 * Runs S3 sites against a local S3Host that is started once for the class on a shared temporary
 * folder and closed after all tests. Each test starts a window and connects through connect, which
 * builds a SiteProfile for protocol http or https on the host's matching port. The username is
 * S3Host.ID and the secret key goes in the remote-root field. Since the store is shared, objects
 * and buckets made by one test are still there in the next. The tests cover listing and opening a
 * bucket, bucket creation with a region, upload, download, rename and delete, and the report of a
 * wrong key.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.filetransfer.S3Host;
import com.elrorio.filetransfer.TransferSession;
import com.elrorio.ftpapplet.console.TransferPanel;
import com.elrorio.ftpapplet.site.SiteProfile;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S3 sites (protocols http and https), connected from the main window against s3mock (S3Host). */
class S3WindowTest {

    @TempDir
    Path home;
    /**
     * static, so all tests in the class share this one folder for the S3Host store.
     */
    @TempDir
    static Path dir;
    static S3Host host;
    private final List<MainFrame> frames = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        host = new S3Host(dir);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @AfterEach
    void close() throws Exception {
        for (MainFrame f : frames)
            SwingUtilities.invokeAndWait(f::dispose);
    }

    private AppContext2 connect(MainFrame frame, String protocol, String secret) {
        SiteProfile site = new SiteProfile("s3");
        site.setProtocol(protocol);
        site.setHost("127.0.0.1");
        // host.port(true) gives the https port and false gives the http port.
        site.setPort(host.port(protocol.equals("https")));
        site.setUsername(S3Host.ID);
        // The secret key goes in the site's remote-root field; aWrongSecretKeyIsReported passes a
        // wrong one here.
        site.setRemoteRoot(secret);
        AppContext2 hub = SiteManagerTest.hub(frame);
        hub.setProfile(site);
        hub.connect();
        return hub;
    }

    private static <T extends Window> T dialog(Class<T> type) throws Exception {
        MainWindowTest.await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return type.cast(Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().get());
    }

    /**
     * Waits for the bucket row, opens it on the event thread, then waits for the expected name; a
     * null expected instead waits for the session's directory to become /files/, for when the
     * bucket shows nothing known yet.
     */
    private void open(AppContext2 hub, JTable remote, String bucket, String expected) throws Exception {
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains(bucket));
        MainWindowTest.select(remote, bucket);
        SwingUtilities.invokeAndWait(() -> hub.openSelected(true));
        MainWindowTest.await(() -> expected == null ? "/files/".equals(((TransferSession) hub.getSession()).getDir()) : MainWindowTest.names(remote).contains(expected));
    }

    @Test
    void connectsOverHttpAndHttpsListsTheBucketsAndOpensOne() throws Exception {
        // Each protocol gets its own frame and session, and each is disconnected at the end of its
        // loop.
        for (String protocol : new String[] {"http", "https"}) {
            MainFrame frame = MainWindowTest.start(home, frames);
            AppContext2 hub = connect(frame, protocol, S3Host.SECRET);
            // The object is uploaded straight through the session, named after the protocol, so
            // the bucket listing has a known entry.
            hub.getSession().upload(new byte[] {1}, "/files/" + protocol + ".txt");
            open(hub, MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable(), "files", protocol + ".txt");
            assertTrue(hub.isConnected());
            hub.disconnect();
        }
    }

    @Test
    void newBucketInRegionUploadDownloadRenameAndDelete() throws Exception {
        byte[] bytes = "from the window".getBytes();
        Files.write(home.resolve("local.txt"), bytes);
        Files.createDirectories(home.resolve("folder/sub"));
        Files.write(home.resolve("folder/sub/inner.txt"), bytes);
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, "http", S3Host.SECRET);
        JTable remote = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
        JTable local = MainWindowTest.find(frame.getContentPane(), FileListPanel.class).getTable();
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("files"));

        SwingUtilities.invokeLater(() -> hub.showNewFolderDialog(true));
        RegionDialog newBucket = dialog(RegionDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            JTextField field = RegionDialog.getTextField(newBucket);
            field.setText("regional");
            // A key release is sent by hand because setText alone does not enable the button.
            for (KeyListener l : field.getKeyListeners()) // typing enables the button
                l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_L, 'l'));
            MainWindowTest.find(newBucket.getContentPane(), JComboBox.class).setSelectedItem("EU_Ireland");
            MainWindowTest.find(newBucket.getContentPane(), ActionButton.class).doClick();
        });
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("regional"));

        // The files bucket is opened with null expected, so the wait is on the session's
        // directory.
        open(hub, remote, "files", null);
        MainWindowTest.await(() -> MainWindowTest.names(local).contains("folder"));
        // One file and one folder are selected; the checksum check on folder/sub/inner.txt shows
        // that the folder went up with its subfolder.
        MainWindowTest.select(local, "local.txt", "folder");
        hub.uploadSelected();
        MainWindowTest.await(() -> MainWindowTest.names(remote).containsAll(List.of("local.txt", "folder")));
        assertTrue(hub.getSession().sameChecksum(home.resolve("folder/sub/inner.txt").toFile(), "/files/folder/sub/inner.txt"));

        hub.renameRemote("local.txt", "renamed.txt", null);
        MainWindowTest.await(() -> MainWindowTest.names(remote).contains("renamed.txt") && !MainWindowTest.names(remote).contains("local.txt"));
        MainWindowTest.select(remote, "renamed.txt");
        hub.downloadSelected();
        // The wait ends once the local file has the full length, and then its contents are
        // compared byte for byte.
        MainWindowTest.await(() -> home.resolve("renamed.txt").toFile().length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(home.resolve("renamed.txt")));

        MainWindowTest.select(remote, "renamed.txt");
        // Posted so the test can find and confirm the dialog.
        SwingUtilities.invokeLater(() -> hub.showDeleteDialog(true));
        ConfirmDialog confirm = dialog(ConfirmDialog.class);
        SwingUtilities.invokeAndWait(() -> MainWindowTest.find(confirm.getContentPane(), ActionButton.class).doClick());
        MainWindowTest.await(() -> !MainWindowTest.names(remote).contains("renamed.txt"));
    }

    @Test
    void aWrongSecretKeyIsReported() throws Exception {
        MainFrame frame = MainWindowTest.start(home, frames);
        AppContext2 hub = connect(frame, "http", "wrong");
        // The connection is not made with the wrong key; the 403 status shows in the console text
        // and in the error dialog, which errorDialog closes.
        assertFalse(hub.isConnected());
        JTextArea console = MainWindowTest.find(MainWindowTest.find(frame.getContentPane(), TransferPanel.class), JTextArea.class);
        MainWindowTest.await(() -> console.getText().contains("403"));
        assertTrue(MainWindowTest.errorDialog().contains("403"));
    }
}
