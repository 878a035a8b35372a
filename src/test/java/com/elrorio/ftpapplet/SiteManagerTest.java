/*
 * Exercises the site manager dialog through the main window's hub. It also holds the helpers that
 * the SFTP and WebDAV window tests reuse: hub lookup, opening the dialog, finding showing windows,
 * answering option panes, adding and filling sites, and a recursive component search. Clicks that
 * bring up another dialog are posted with invokeLater so the test thread can answer them, while
 * plain state changes go through invokeAndWait. Saved sites are checked by reading the settings
 * back with FileStream, often after a second frame is started over the same home folder.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.ftpapplet.site.DialogPopupMenu;
import com.elrorio.ftpapplet.site.FileStream;
import com.elrorio.ftpapplet.site.FtpDialog;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.inet.ssh.SshTestServer;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The site manager, opened from the main window's hub. */
class SiteManagerTest {

    @TempDir
    Path home;
    private final List<MainFrame> frames = new ArrayList<>();

    /**
     * Disposes every window, not only the frames, so option panes, file choosers and site dialogs
     * left by a failed test do not leak into the next one.
     */
    @AfterEach
    void close() throws Exception {
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
    }

    /**
     * Reaches the hub through the frame's first FileListPanel.
     */
    static AppContext2 hub(MainFrame frame) {
        return FileListPanel.getContextOf(MainWindowTest.find(frame.getContentPane(), FileListPanel.class));
    }

    /**
     * Shows the site manager on the event thread, then polls until an FtpDialog is showing and
     * returns it.
     */
    static FtpDialog open(AppContext2 hub) throws Exception {
        SwingUtilities.invokeAndWait(hub::showSiteManager);
        return showing(FtpDialog.class);
    }

    /**
     * Waits until a showing window of the type exists, then looks it up again to return it, since
     * the wait's lambda cannot hand back its result.
     */
    static <T extends Window> T showing(Class<T> type) throws Exception {
        MainWindowTest.await(() -> find(type) != null);
        return find(type);
    }

    /**
     * Returns the first showing window of the type in Window.getWindows order, or null when none
     * is showing.
     */
    private static <T extends Window> T find(Class<T> type) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        return null;
    }

    /** Answers the option pane that is showing: with the input, or yes/OK. */
    static JOptionPane answer(Object input) throws Exception {
        // A one-slot array lets the wait lambda record the pane it found. The assignment happens
        // inside the condition, so the loop stops at the first showing JDialog that holds a
        // JOptionPane.
        JOptionPane[] pane = new JOptionPane[1];
        MainWindowTest.await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof javax.swing.JDialog
                        && (pane[0] = MainWindowTest.find(((javax.swing.JDialog) w).getContentPane(), JOptionPane.class)) != null)
                    return true;
            return false;
        });
        // The input is set before the value, so it is in place when the pane's OK is seen. A null
        // input leaves the pane's own input alone, which makes the call a plain yes/OK answer.
        SwingUtilities.invokeAndWait(() -> {
            if (input != null)
                pane[0].setInputValue(input);
            pane[0].setValue(JOptionPane.OK_OPTION);
        });
        return pane[0];
    }

    static void click(DialogPopupMenu menu, int item) throws Exception {
        // Posted with invokeLater because an item may open an option pane that answer must then
        // reach; item indices follow the menu's component order.
        SwingUtilities.invokeLater(() -> ((javax.swing.JMenuItem) menu.getComponent(item)).doClick());
    }

    private static com.elrorio.ftpapplet.site.ButtonPanel buttons(FtpDialog d) {
        return MainWindowTest.find(d.getContentPane(), com.elrorio.ftpapplet.site.ButtonPanel.class);
    }

    private static JTree tree(FtpDialog d) {
        return MainWindowTest.find(d.getContentPane(), JTree.class);
    }

    private static List<String> names(TreeModel model) {
        List<String> names = new ArrayList<>();
        // Only the root's direct children are listed, so sites inside a folder do not appear.
        for (int i = 0; i < model.getChildCount(model.getRoot()); i++)
            names.add(model.getChild(model.getRoot(), i).toString());
        return names;
    }

    /** New site through the tree's menu, named through rename. */
    static void addSite(FtpDialog d, String name) throws Exception {
        // Item 0 makes a site and starts an in-place edit of its name. That edit is cancelled and
        // item 2 renames the site through an option pane instead; the wait ends once the root
        // holds the name.
        click(d.getPopupMenu(), 0);
        MainWindowTest.await(() -> tree(d).isEditing());
        SwingUtilities.invokeAndWait(() -> tree(d).cancelEditing());
        click(d.getPopupMenu(), 2);
        answer(name);
        MainWindowTest.await(() -> names(tree(d).getModel()).contains(name));
    }

    /** Fills the form of the selected site. */
    static void fill(FtpDialog d, String protocol, int port, String user, String password) throws Exception {
        SettingsPanel p = d.getListPanel();
        // Every combo box in the panel is scanned, and any item whose text equals the protocol is
        // selected.
        SwingUtilities.invokeAndWait(() -> {
            for (JComboBox<?> box : all(p, JComboBox.class))
                for (int i = 0; i < box.getItemCount(); i++)
                    if (protocol.equals(String.valueOf(box.getItemAt(i))))
                        box.setSelectedIndex(i);
            SettingsPanel.getHostField(p).setText("127.0.0.1");
            SettingsPanel.getPortField(p).setText(String.valueOf(port));
            SettingsPanel.getPassphraseField(p).setText(password);
            // remoteDirField has no getter, so it is reached by reflection. The user goes there
            // and the password into the passphrase field, and the test below reads them back
            // through getUsername and getRemoteRoot.
            try {
                java.lang.reflect.Field f = SettingsPanel.class.getDeclaredField("remoteDirField");
                f.setAccessible(true);
                ((JTextField) f.get(p)).setText(user);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Depth-first search of the component tree: a match is added before its own children are
     * searched, and nested matches are kept too.
     */
    static <T> List<T> all(java.awt.Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof java.awt.Container)
                found.addAll(all((java.awt.Container) child, type));
        }
        return found;
    }

    @Test
    void sitesFolderRenameAndDeleteAreSavedAndComeBack() throws Exception {
        AppContext2 hub = hub(MainWindowTest.start(home, frames));
        FtpDialog d = open(hub);
        addSite(d, "alpha");
        fill(d, "ftp", 2121, "ann", "secret");
        click(d.getPopupMenu(), 1); // a folder; leaving alpha asks to save it
        // answer(null) presses OK on the save question without setting an input.
        answer(null);
        addSite(d, "beta");
        // Item 3 deletes the selected site, beta, which must then leave the root.
        click(d.getPopupMenu(), 3);
        MainWindowTest.await(() -> !names(tree(d).getModel()).contains("beta"));
        addSite(d, "gamma");
        fill(d, "sftp", 2222, "bob", "pw"); // kept by the close button
        SwingUtilities.invokeAndWait(() -> buttons(d).secondaryButton.doClick());

        // A second frame over the same home reads the saved file, so this checks what was written
        // rather than what the first dialog holds.
        FtpDialog again = open(hub(MainWindowTest.start(home, frames)));
        // The folder shows with an empty name between the two sites, and beta is gone.
        assertEquals(List.of("alpha", "", "gamma"), names(tree(again).getModel()));
        assertEquals(2222, new FileStream(hub.getSettings()).find("gamma").getPort());
        SiteProfile alpha = new FileStream(hub.getSettings()).find("alpha");
        assertEquals("127.0.0.1", alpha.getHost());
        assertEquals(2121, alpha.getPort());
        assertEquals("ftp", alpha.getProtocol());
        assertEquals("ann", alpha.getUsername());
        assertEquals("secret", alpha.getRemoteRoot());
        // The folder is saved as well: it is found under its empty name and reports isRoot.
        assertTrue(new FileStream(hub.getSettings()).find("").isRoot());
    }

    @Test
    void anonymousAndPassiveModeKeepTheirValuesWhenASiteIsSavedUnchanged() throws Exception {
        // The sites file uses numbered keys with one prefix per site; anonymous true and passive
        // mode false are the values the form must not reset when it saves.
        Files.writeString(home.resolve("sites"), "0.name=anon\n0.host=a\n0.protocol=ftp\n0.anonymous=true\n0.passiveMode=false\n");
        AppContext2 hub = hub(MainWindowTest.start(home, frames));
        FtpDialog d = open(hub);
        SwingUtilities.invokeAndWait(() -> {
            TreeModel model = tree(d).getModel();
            tree(d).setSelectionPath(new TreePath(new Object[] { model.getRoot(), model.getChild(model.getRoot(), 0) }));
        });
        // The selection reaches the form later, so the wait ends only once the form holds anon,
        // before the close button saves it.
        MainWindowTest.await(() -> d.getListPanel().getSelectedEntry() != null && "anon".equals(d.getListPanel().getSelectedEntry().getName()));
        SwingUtilities.invokeAndWait(() -> buttons(d).secondaryButton.doClick());

        SiteProfile anon = new FileStream(hub.getSettings()).find("anon");
        assertTrue(anon.isAnonymous());
        assertFalse(anon.isPassiveMode());
    }

    @Test
    void aValueThatDoesNotParseLeavesTheOtherSites() throws Exception {
        // Site 0's port x does not parse; site 0 must still load with its host, and site 1 must
        // load after it.
        File file = Files.writeString(home.resolve("sites"), "0.name=alpha\n0.port=x\n0.host=a\n1.name=beta\n").toFile();
        FileStream sites = new FileStream(null, file);
        assertEquals("a", sites.find("alpha").getHost());
        assertTrue(sites.find("beta") != null);
    }

    @Test
    void browseForKeyAndCertificateFiles() throws Exception {
        File key = Files.createFile(home.resolve("id.key")).toFile();
        File cert = Files.createFile(home.resolve("client.p12")).toFile();
        FtpDialog d = open(hub(MainWindowTest.start(home, frames)));
        addSite(d, "keys");
        SettingsPanel p = d.getListPanel();
        // Each browse button stays disabled until its check box is ticked.
        assertFalse(SettingsPanel.getCommentBrowseButton(p).isEnabled());
        clickBoxOf(p, CheckBoxListener.class);
        // The chooser is opened with invokeLater so the test thread can pick the file while it is
        // showing.
        SwingUtilities.invokeLater(() -> SettingsPanel.getCommentBrowseButton(p).doClick());
        choose(SettingsPanel.getCommentFileChooser(p), cert);
        MainWindowTest.await(() -> cert.getPath().equals(SettingsPanel.getCommentField(p).getText()));

        assertFalse(SettingsPanel.getProxyHostBrowseButton(p).isEnabled());
        clickBoxOf(p, CredentialsListener.class);
        SwingUtilities.invokeLater(() -> SettingsPanel.getProxyHostBrowseButton(p).doClick());
        choose(SettingsPanel.getProxyHostChooser(p), key);
        MainWindowTest.await(() -> key.getPath().equals(SettingsPanel.getProxyHostField(p).getText()));
    }

    private static void clickBoxOf(SettingsPanel p, Class<?> listener) throws Exception {
        // Ticks each check box whose action listeners include one of the given class, so the
        // listener class picks the box rather than a label.
        SwingUtilities.invokeAndWait(() -> all(p, javax.swing.JCheckBox.class).stream()
                .filter(b -> java.util.Arrays.stream(b.getActionListeners()).anyMatch(listener::isInstance))
                .forEach(javax.swing.JCheckBox::doClick));
    }

    private static void choose(JFileChooser chooser, File file) throws Exception {
        // Waits for the chooser to show, then sets the file and approves it on the event thread;
        // the waits after each call expect the field to take the path.
        MainWindowTest.await(chooser::isShowing);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @Test
    void connectFromTheSelectedSite() throws Exception {
        // The server lives only for this test and is closed by try-with-resources.
        try (SshTestServer server = new SshTestServer()) {
            Files.writeString(server.root.resolve("remote.txt"), "x");
            MainFrame frame = MainWindowTest.start(home, frames);
            FtpDialog d = open(hub(frame));
            addSite(d, "sftp site");
            fill(d, "sftp", server.port(), "u", "p");
            // The primary button connects from the filled site; the remote table listing
            // remote.txt shows the connection worked, and the dialog must be closed by then.
            SwingUtilities.invokeAndWait(() -> buttons(d).primaryButton.doClick());
            javax.swing.JTable remote = MainWindowTest.find(frame.getContentPane(), RemoteFileListPanel.class).getTable();
            MainWindowTest.await(() -> MainWindowTest.names(remote).contains("remote.txt"));
            assertFalse(d.isShowing());
            // The site was also saved on connect, with the server's port and the user.
            SiteProfile saved = new FileStream(hub(frame).getSettings()).find("sftp site");
            assertEquals(server.port(), saved.getPort());
            assertEquals("u", saved.getUsername());
        }
    }
}
