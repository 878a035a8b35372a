/*
 * Keeps key-value settings in a Properties file named .ftpapplet in the user's home directory. One
 * shared instance serves every static method through current(). Each setter changes the values in
 * memory and then calls flush, which rewrites the whole file; a failed write only clears the saved
 * flag. All static methods are synchronized on the class, so threads use the one instance one call
 * at a time.
 */
package com.elrorio.ftpapplet.config;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings file in the user's home. Every change is written through.
 */
public class Settings {

    private static Settings current;

    private final File file;
    private final Properties values = new Properties();
    private boolean saved = true;

    private Settings(File file) {
        this.file = file;
        read();
    }

    public static synchronized Settings current() {
        File f = new File(System.getProperty("user.home"), ".ftpapplet");
        // The instance is rebuilt, which rereads the file, whenever user.home now names another
        // place; otherwise the same instance is returned.
        if (current == null || !current.file.equals(f))
            current = new Settings(f);
        return current;
    }

    public static synchronized void load() {
        current().read();
    }

    public static synchronized String get(String key) {
        return current().values.getProperty(key);
    }

    public static synchronized void set(String key, String value) {
        current().values.setProperty(key, value);
        flush();
    }

    /** Saves the window size; the normal size is kept while the window is maximized. */
    public static synchronized void set(SettingKey bounds) {
        Properties v = current().values;
        // A maximized frame's size is the screen's, so width and height keep the last normal size.
        // For example, MAXIMIZED_BOTH updates only EXTENDED_STATE.
        if (bounds.extendedState != Frame.MAXIMIZED_BOTH) {
            v.setProperty(SettingKey.WIDTH, String.valueOf(bounds.width));
            v.setProperty(SettingKey.HEIGHT, String.valueOf(bounds.height));
        }
        v.setProperty(SettingKey.EXTENDED_STATE, String.valueOf(bounds.extendedState));
        flush();
    }

    public static synchronized void remove(String key) {
        current().values.remove(key);
        flush();
    }

    public static synchronized void flush() {
        Settings s = current();
        try (OutputStream out = new FileOutputStream(s.file)) {
            s.values.store(out, null);
            s.saved = true;
        } catch (IOException e) {
            s.saved = false;
        }
    }

    public boolean isSaved() {
        return saved;
    }

    private void read() {
        // Clearing first means a missing file leaves the settings empty instead of keeping earlier
        // values.
        values.clear();
        if (!file.isFile())
            return;
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
