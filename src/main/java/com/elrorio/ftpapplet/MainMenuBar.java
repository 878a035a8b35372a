/*
 * Builds the window's menu bar from two menus whose items only pass their clicks on to the shared
 * context: a connection menu and an options menu that also holds the recent-session submenu. Items
 * start without text, and refreshTexts fills in every menu title and item text from the message
 * bundle, so the constructor calls it last, after every item has been added. RecentMenu keeps its
 * own list of files and rebuilds all of its items from that list each time a file is added.
 */
package com.elrorio.ftpapplet;

import java.io.File;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/** The window's menus: the connection menu and the options menu with the recent sessions. */
public class MainMenuBar extends JMenuBar {

    private final MessageBundle messages;
    private final JMenu connection = new JMenu();
    private final OptionsMenu options;

    public MainMenuBar(AppContext2 context, MessageBundle messages) {
        this.messages = messages;
        options = new OptionsMenu(context);
        connection.add(item(() -> context.showSiteManager()));
        connection.add(item(() -> context.disconnect()));
        connection.add(item(() -> context.exit()));
        options.add(item(() -> context.showSettings()));
        // The recent submenu is itself a menu item of the options menu, so refreshTexts sets its
        // text along with the other items.
        options.add(options.recent);
        add(connection);
        add(options);
        refreshTexts();
    }

    /**
     * The action event is ignored; the item only runs the given action.
     */
    private static JMenuItem item(Runnable action) {
        JMenuItem item = new JMenuItem();
        item.addActionListener(e -> action.run());
        return item;
    }

    public OptionsMenu getOptions() {
        return options;
    }

    /**
     * Can be called again later, since it only sets texts and adds no items.
     */
    public void refreshTexts() {
        for (JMenu menu : new JMenu[] { connection, options }) {
            menu.setText(messages.getMessage(""));
            for (int i = 0; i < menu.getItemCount(); i++)
                menu.getItem(i).setText(messages.getMessage(""));
        }
    }

    public static class OptionsMenu extends JMenu {

        private final RecentMenu recent;

        OptionsMenu(AppContext2 context) {
            recent = new RecentMenu(context);
        }

        public RecentMenu getRecent() {
            return recent;
        }
    }

    /** The session files opened before, the last one first. */
    public static class RecentMenu extends JMenu {

        private final AppContext2 context;
        private final Vector<File> files = new Vector<>();

        RecentMenu(AppContext2 context) {
            this.context = context;
        }

        /**
         * Moves the file to the front without duplicating it, because remove matches by equals,
         * and then rebuilds every item in list order. With [a, b, c], adding b gives [b, a, c],
         * and adding d gives [d, b, a, c]. The list has no size limit.
         */
        public void addFile(File f) {
            files.remove(f);
            files.add(0, f);
            removeAll();
            for (File file : files) {
                JMenuItem item = new JMenuItem(file.getName());
                // Each item reopens the file captured for it in its own loop pass.
                item.addActionListener(e -> context.loadSession(file, true));
                add(item);
            }
        }

        /**
         * Returns null while no file has been added.
         */
        public File getLastFile() {
            return files.isEmpty() ? null : files.get(0);
        }
    }
}
