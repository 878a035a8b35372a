/*
 * Drives the main window end to end: each test starts the program through MainFrame.main with
 * user.home set to a new temporary folder, then finds components by type in the Swing tree and
 * works them on the event thread. The static helpers here (start, find, await, errorDialog, names,
 * select) are also called by the other window tests in this package. Calls that bring up a dialog
 * are posted with invokeLater, which leaves the test thread free to wait for that dialog with
 * await and then answer it. Every frame that start returns is recorded in frames, and close
 * disposes each one after the test.
 */
package com.elrorio.ftpapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.ftpapplet.config.SettingKey;
import com.elrorio.ftpapplet.config.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's jobs, started through MainFrame under a virtual display. */
public class MainWindowTest {

    /**
     * JUnit gives each test a new empty folder; start makes it user.home, and the local pane opens
     * in it, as windowOpensAndListsTheStartFolder checks.
     */
    @TempDir
    Path home;
    /**
     * Filled by start so that close can dispose every window a test opened, including the first of
     * two starts.
     */
    private final List<MainFrame> frames = new ArrayList<>();

    /** Starts the program as its jar does, through MainFrame.main; a start that hangs fails. */
    public static MainFrame start(Path home, List<MainFrame> frames) throws Exception {
        // Set before main runs, so the program reads the temporary folder as the user's home from
        // its first step.
        System.setProperty("user.home", home.toString());
        // Frames that exist before this start are remembered so that the new MainFrame can be told
        // apart from those opened by earlier starts in the same JVM.
        List<Frame> before = List.of(Frame.getFrames());
        // The lambda runs on another thread and is cut off after 30 seconds, so a start that
        // blocks fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            MainFrame.main(new String[0]);
            // The empty task runs only after everything already queued on the event thread, so
            // work that main posted there has finished before the frames are scanned.
            SwingUtilities.invokeAndWait(() -> { });
        });
        for (Frame f : Frame.getFrames())
            if (f instanceof MainFrame && !before.contains(f)) {
                frames.add((MainFrame) f);
                return (MainFrame) f;
            }
        // Reached only when main made no new MainFrame, and the caller then gets null.
        return null;
    }

    @AfterEach
    void close() throws Exception {
        for (MainFrame f : frames)
            SwingUtilities.invokeAndWait(f::dispose);
    }

    /**
     * Searches depth first in component order and tests each child before its own children, so the
     * first match in that order wins; c itself is never tested, and null means no match.
     */
    public static <T> T find(Container c, Class<T> type) {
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

    static void await(BooleanSupplier condition) throws Exception {
        // Polls at most 100 times with 100 ms between tries, which is about ten seconds in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        // Flushing the event queue before the last check lets pending updates land; a condition
        // that is still false then fails the assertion rather than stalling the test.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(condition.getAsBoolean());
    }

    /** The message of the error dialog the window shows; the dialog is closed. */
    static String errorDialog() throws Exception {
        // Looks only at showing dialogs and keeps a pane only if its type is ERROR_MESSAGE, so
        // warning or information panes are passed over.
        java.util.function.Supplier<JOptionPane> pane = () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane p = find(((JDialog) w).getContentPane(), JOptionPane.class);
                    if (p != null && p.getMessageType() == JOptionPane.ERROR_MESSAGE)
                        return p;
                }
            return null;
        };
        await(() -> pane.get() != null);
        JOptionPane p = pane.get();
        // The pane's window is disposed on the event thread, so a later call does not find the
        // same dialog again.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(p).dispose());
        return String.valueOf(p.getMessage());
    }

    /**
     * Lists entry names from column 1, starting at row 1 because row 0 is the parent folder; rows
     * [parent, a, b] give [a, b], and an empty table gives an empty list.
     */
    static List<String> names(JTable table) {
        List<String> names = new ArrayList<>();
        for (int row = 1; row < table.getRowCount(); row++)
            names.add(((FileEntry) table.getModel().getValueAt(row, 1)).getName());
        return names;
    }

    /** Selects the named entries of a pane's table (row 0 is the parent folder). */
    static void select(JTable table, String... names) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            table.clearSelection();
            for (String name : names) {
                // indexOf gives a list position, and adding 1 turns it into a table row; a name
                // that is missing gives -1 + 1 = 0 and selects the parent row.
                int row = names(table).indexOf(name) + 1;
                table.addRowSelectionInterval(row, row);
            }
        });
    }

    /** Presses a button of the action bar under a pane once it is enabled: 0 transfer, 1 new folder, 2 rename, 3 delete, 4 refresh. */
    static void press(MainFrame frame, boolean remote, int button) throws Exception {
        // Each QueueView is matched by whether its parent holds a RemoteFileListPanel, so remote
        // true picks the remote pane's bar and false picks the local one.
        for (QueueView bar : SiteManagerTest.all(frame.getContentPane(), QueueView.class))
            if ((find(bar.getParent(), RemoteFileListPanel.class) != null) == remote) {
                AbstractButton b = (AbstractButton) bar.getComponent(button);
                await(b::isEnabled);
                // The click is posted and not waited for, because it may open a dialog that the
                // caller must still answer.
                SwingUtilities.invokeLater(b::doClick);
            }
    }

    private static void doubleClick(FileListPanel pane, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTable t = pane.getTable();
            // A null name picks row 0, the parent folder, so a double click on it goes up one
            // level.
            int row = name == null ? 0 : names(t).indexOf(name) + 1;
            t.setRowSelectionInterval(row, row);
            // A click count of 2 makes this a double click, and it is passed straight to the
            // pane's mouseClicked rather than through the event queue.
            pane.mouseClicked(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
        });
    }

    private static <T extends JDialog> T dialog(Class<T> type) throws Exception {
        // Waits until a showing window of the requested type exists; the second loop then returns
        // the first one found.
        await(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return true;
            return false;
        });
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        return null;
    }

    @Test
    void windowOpensAndListsTheStartFolder() throws Exception {
        // The folder is made before start so that it is already there for the first listing.
        new File(home.toFile(), "made-by-test").mkdir();
        MainFrame frame = start(home, frames);
        FileListPanel local = find(frame.getContentPane(), FileListPanel.class);
        await(() -> names(local.getTable()).contains("made-by-test"));
        assertTrue(frame.isShowing());
        assertEquals(home.toFile().getCanonicalFile(), local.getCurrentDirectory().getCanonicalFile());
        // Before any connection the remote table has no rows at all, not even a parent row.
        assertEquals(0, find(frame.getContentPane(), RemoteFileListPanel.class).getTable().getRowCount());
        Rectangle r = frame.getBounds();
        // Saves a screenshot of the window's area to target/main-window.png; Robot needs the
        // display that the tests run under.
        ImageIO.write(new Robot().createScreenCapture(r), "png", new File("target/main-window.png"));
    }

    @Test
    void localBrowsingFollowsTheHubsSettings() throws Exception {
        File sub = new File(home.toFile(), "sub");
        sub.mkdir();
        new File(sub, "inner.txt").createNewFile();
        new File(home.toFile(), ".hidden").createNewFile();
        new File(home.toFile(), "b.log").createNewFile();
        MainFrame frame = start(home, frames);
        FileListPanel local = find(frame.getContentPane(), FileListPanel.class);
        AppContext2 hub = FileListPanel.getContextOf(local);
        await(() -> names(local.getTable()).contains("sub"));
        // Hidden entries are left out of the listing by default.
        assertFalse(names(local.getTable()).contains(".hidden"));

        doubleClick(local, "sub");
        // names skips row 0, so inside sub the list is exactly inner.txt.
        await(() -> names(local.getTable()).equals(List.of("inner.txt")));
        doubleClick(local, null);
        await(() -> names(local.getTable()).contains("sub"));

        // a.txt is made after the listing was read, so it only shows up after refreshListing.
        new File(home.toFile(), "a.txt").createNewFile();
        hub.setShowHidden(true);
        // The pattern a.* keeps a.txt and drops b.log; once it is inverted the result is reversed,
        // and .hidden, which does not match a.*, is shown because hidden files are now on.
        hub.setFileFilter("a.*");
        local.refreshListing();
        await(() -> names(local.getTable()).contains("a.txt"));
        assertFalse(names(local.getTable()).contains("b.log"));
        hub.setFilterInverted(true);
        local.refreshListing();
        await(() -> names(local.getTable()).contains("b.log"));
        assertFalse(names(local.getTable()).contains("a.txt"));
        assertTrue(names(local.getTable()).contains(".hidden"));
    }

    @Test
    void newFolderRenameAndDeleteThroughTheDialogs() throws Exception {
        MainFrame frame = start(home, frames);
        FileListPanel local = find(frame.getContentPane(), FileListPanel.class);
        AppContext2 hub = FileListPanel.getContextOf(local);
        // A single row, the parent, means the empty home folder has been listed.
        await(() -> local.getTable().getRowCount() == 1);

        // false aims the dialog at the local side; S3WindowTest passes true for the remote side.
        SwingUtilities.invokeLater(() -> hub.showNewFolderDialog(false));
        RegionDialog newFolder = dialog(RegionDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            JTextField field = RegionDialog.getTextField(newFolder);
            field.setText("fresh");
            // setText sends no key events, so a key release is given to the field's listeners by
            // hand, since typing is what enables the dialog's button.
            for (java.awt.event.KeyListener l : field.getKeyListeners())
                l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_H, 'h'));
            find(newFolder.getContentPane(), ActionButton.class).doClick();
        });
        File fresh = new File(home.toFile(), "fresh");
        await(fresh::isDirectory);
        await(() -> names(local.getTable()).contains("fresh"));

        // Row 1 is the only entry, fresh, which the rename dialog then acts on.
        SwingUtilities.invokeAndWait(() -> local.getTable().setRowSelectionInterval(1, 1));
        SwingUtilities.invokeLater(() -> hub.showRenameDialog(false));
        InputDialog rename = dialog(InputDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            InputDialog.getTextField(rename).setText("renamed");
            find(rename.getContentPane(), ActionButton.class).doClick();
        });
        File renamed = new File(home.toFile(), "renamed");
        await(renamed::isDirectory);
        assertFalse(fresh.exists());
        await(() -> names(local.getTable()).contains("renamed"));

        SwingUtilities.invokeAndWait(() -> local.getTable().setRowSelectionInterval(1, 1));
        SwingUtilities.invokeLater(() -> hub.showDeleteDialog(false));
        ConfirmDialog confirm = dialog(ConfirmDialog.class);
        SwingUtilities.invokeAndWait(() -> find(confirm.getContentPane(), ActionButton.class).doClick());
        await(() -> !renamed.exists());
    }

    @Test
    void modeButtonsSetTheTransferMode() throws Exception {
        MainFrame frame = start(home, frames);
        AppContext2 hub = SiteManagerTest.hub(frame);
        // Binary mode is on when the window starts.
        assertTrue(hub.isBinaryMode());
        // Each click runs on the event thread and finishes before the mode is read.
        SwingUtilities.invokeAndWait(() -> find(frame.getContentPane(), AsciiModeButton.class).doClick());
        assertFalse(hub.isBinaryMode());
        SwingUtilities.invokeAndWait(() -> find(frame.getContentPane(), BinaryModeButton.class).doClick());
        assertTrue(hub.isBinaryMode());
    }

    @Test
    void windowSizeComesBackAtTheNextStart() throws Exception {
        MainFrame first = start(home, frames);
        SwingUtilities.invokeAndWait(() -> first.setSize(640, 480));
        // Resizing the frame leads to the new width and height being written to the settings;
        // extended state 0 is Frame.NORMAL, so the window is not maximized.
        await(() -> "640".equals(Settings.get(SettingKey.WIDTH)) && "480".equals(Settings.get(SettingKey.HEIGHT)));
        assertEquals("0", Settings.get(SettingKey.EXTENDED_STATE));
        SwingUtilities.invokeAndWait(first::dispose);
        // Settings.load runs between the two starts, so the second frame gets its size from the
        // loaded values.
        Settings.load();
        MainFrame second = start(home, frames);
        assertEquals(640, second.getWidth());
        assertEquals(480, second.getHeight());
    }
}
