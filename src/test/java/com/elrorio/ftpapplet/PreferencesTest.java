/*
 * Covers the settings dialog (look and feel, site-file location), account sign-in, and a site file
 * given as a URL, each reached through a window started with MainWindowTest.start and the
 * SiteManagerTest helpers. Buttons are found by the class of their action listener rather than by
 * their label. After each test, close disposes every window, sets Metal as the look and feel again
 * and clears the elrorio.accounts property, so a Nimbus choice or an accounts folder does not
 * carry over into later tests.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.ftpapplet.auth.AuthDialog;
import com.elrorio.ftpapplet.config.SettingKey;
import com.elrorio.ftpapplet.config.Settings;
import com.elrorio.ftpapplet.site.FileStream;
import com.elrorio.ftpapplet.site.FtpDialog;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The preferences (look and feel, site-file location), account sign-in and the site list from a URL. */
class PreferencesTest {

    @TempDir
    Path home;
    private final List<MainFrame> frames = new ArrayList<>();

    @AfterEach
    void close() throws Exception {
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        System.clearProperty("elrorio.accounts");
    }

    private static SettingsDialog settings(AppContext2 hub) throws Exception {
        // Opens the dialog on the event thread and then waits until a SettingsDialog is showing.
        SwingUtilities.invokeAndWait(hub::showSettings);
        return SiteManagerTest.showing(SettingsDialog.class);
    }

    /**
     * Returns the first button in the dialog that has a listener of the given class; get throws
     * when there is no such button.
     */
    private static <T extends ActionListener> AbstractButton button(SettingsDialog d, Class<T> listener) {
        return SiteManagerTest.all(d.getContentPane(), AbstractButton.class).stream()
                .filter(b -> Arrays.stream(b.getActionListeners()).anyMatch(listener::isInstance)).findFirst().get();
    }

    /** Types the site file's location into its field and presses Apply. */
    private static void apply(SettingsDialog d, String siteFile) throws Exception {
        // The site-file field is the text field in the same panel as the Browse button.
        SwingUtilities.invokeAndWait(() -> MainWindowTest.find(button(d, BrowseListener.class).getParent(), JTextField.class).setText(siteFile));
        // Apply is posted rather than waited for, so the test thread can deal with the message
        // pane that follows through SiteManagerTest.answer.
        SwingUtilities.invokeLater(() -> button(d, ConfirmListener.class).doClick());
        SiteManagerTest.answer(null);
        MainWindowTest.await(() -> !d.isShowing());
    }

    @Test
    void lookAndFeelAndSiteFileAreInForceAtTheNextStart() throws Exception {
        // The folder mine does not exist yet; the last step waits for sites.txt to be created
        // there.
        File sites = home.resolve("mine").resolve("sites.txt").toFile();
        SettingsDialog d = settings(SiteManagerTest.hub(MainWindowTest.start(home, frames)));
        // Every combo box is set to Nimbus; a non-editable combo box that lacks that item keeps
        // its selection.
        SwingUtilities.invokeAndWait(() -> SiteManagerTest.all(d.getContentPane(), JComboBox.class).forEach(c -> c.setSelectedItem("Nimbus")));
        apply(d, sites.getPath());

        // The second start in the same JVM must pick up both the look and feel and the site file
        // saved by Apply.
        AppContext2 hub = SiteManagerTest.hub(MainWindowTest.start(home, frames));
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        assertEquals(sites, hub.getSettings().getSiteFile());
        FtpDialog manager = SiteManagerTest.open(hub);
        // Using the first item of the site manager's popup menu makes the program write the site
        // file at the new location.
        SiteManagerTest.click(manager.getPopupMenu(), 0);
        MainWindowTest.await(sites::isFile);
    }

    @Test
    void signInWithAnAccountFetchesItsSiteFile() throws Exception {
        Path accounts = home.resolve("accounts");
        // Points the program's account store at a folder inside the temporary home.
        System.setProperty("elrorio.accounts", accounts.toString());
        // Sets up a stored site file for the account ann holding one site, shared.
        FileStream stored = new FileStream(null, java.nio.file.Files.createDirectories(accounts.resolve("ann")).toFile());
        stored.addSite(new SiteProfile("shared"));
        stored.save();
        SettingsDialog d = settings(SiteManagerTest.hub(MainWindowTest.start(home, frames)));
        LoginAction login = (LoginAction) Arrays.stream(button(d, LoginAction.class).getActionListeners())
                .filter(LoginAction.class::isInstance).findFirst().get();

        // With an empty user name, the login's message is answered and no user name is saved.
        SwingUtilities.invokeAndWait(() -> login.user.setText(""));
        SwingUtilities.invokeLater(() -> button(d, LoginAction.class).doClick());
        SiteManagerTest.answer(null);
        assertNull(Settings.get(SettingKey.USERNAME));

        // With a user name the click is run and waited for in one step, and the name is saved.
        SwingUtilities.invokeAndWait(() -> {
            login.user.setText("ann");
            button(d, LoginAction.class).doClick();
        });
        assertEquals("ann", Settings.get(SettingKey.USERNAME));

        // All windows are closed so the next frame starts fresh under the signed-in account.
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
        frames.clear();
        // The frame is built with invokeLater, so the test thread can fill in the password dialog;
        // frames only gets the frame once the constructor returns after OK.
        SwingUtilities.invokeLater(() -> frames.add(new MainFrame()));
        AuthDialog auth = SiteManagerTest.showing(AuthDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            PasswordDialog.getPasswordField(auth).setText("pw");
            SiteManagerTest.all(auth.getContentPane(), AbstractButton.class).stream()
                    .filter(b -> Arrays.stream(b.getActionListeners()).anyMatch(OkButtonListener.class::isInstance))
                    .findFirst().get().doClick();
        });
        MainWindowTest.await(() -> !frames.isEmpty());
        // The new frame's site file holds shared, copied from the account.
        assertNotNull(new FileStream(SiteManagerTest.hub(frames.get(0)).getSettings()).find("shared"));
    }

    @Test
    void siteListFromAUrlShowsTheRefusalAndTheWindowGoesOn() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, and every request is counted and answered
        // with status 200 and no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            // The site file is set to a URL on this local server.
            apply(settings(SiteManagerTest.hub(MainWindowTest.start(home, frames))), "http://127.0.0.1:" + server.getAddress().getPort() + "/sites");
            MainFrame frame = MainWindowTest.start(home, frames);
            // The next start shows a warning pane, which is answered.
            assertEquals(JOptionPane.WARNING_MESSAGE, SiteManagerTest.answer(null).getMessageType());
            MainWindowTest.await(frame::isShowing);
            // No request ever reached the server, yet the site manager still opens.
            assertEquals(0, requests.get());
            assertTrue(SiteManagerTest.open(SiteManagerTest.hub(frame)).isShowing());
        } finally {
            server.stop(0);
        }
    }
}
