/*
 * Loads and saves SiteProfile objects to a properties file by bean introspection. Each readable
 * and writable property of site number i becomes a line "i.property", and the remoteRoot property
 * passes through StringCipher. Loading runs once, in the constructor, to build the list. Edits
 * change only that list, and only save writes the file. getRootSite builds a tree root over the
 * sites on its first call.
 */
package com.elrorio.ftpapplet.site;

import com.elrorio.ftpapplet.AppSettings;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The site file: each site's properties as "index.property" lines of a properties file. Passwords are kept
 * through StringCipher. A folder given as the file holds the site file under the name "sites".
 */
public class FileStream implements SiteStorage {

    private static final String PASSWORD = "remoteRoot";
    private static final String TYPES = "allowedTypesText";

    private final File file;
    private final List<SiteProfile> sites = new ArrayList<>();
    private SiteProfile root;

    public FileStream(AppSettings settings) {
        // When the settings name no site file, the one from ConfigLocator is used. The start path
        // is not kept.
        this(null, settings.getSiteFile() != null ? settings.getSiteFile() : ConfigLocator.getConfigFile());
    }

    public FileStream(String startPath, File file) {
        this.file = siteFile(file);
        load();
    }

    /** The site file itself: a folder holds it under the name "sites". */
    public static File siteFile(File file) {
        // For example, a folder named conf gives conf/sites, while a plain file or a path that
        // does not exist is used as given.
        return file.isDirectory() ? new File(file, "sites") : file;
    }

    public File getFile() {
        return file;
    }

    private static PropertyDescriptor[] properties() throws Exception {
        // Stopping the introspection at DefaultMutableTreeNode leaves out the tree node's own
        // properties, so only SiteProfile's properties are stored.
        BeanInfo info = Introspector.getBeanInfo(SiteProfile.class, DefaultMutableTreeNode.class);
        return info.getPropertyDescriptors();
    }

    private void load() {
        if (!file.isFile())
            return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
            StringCipher cipher = new StringCipher();
            // Sites are read from index 0 upward until the first index with no name line, so a gap
            // ends loading. With names at 0, 1 and 3, only two sites load.
            for (int i = 0; p.getProperty(i + ".name") != null; i++) {
                SiteProfile site = new SiteProfile();
                for (PropertyDescriptor d : properties()) {
                    String v = p.getProperty(i + "." + d.getName());
                    Class<?> t = d.getPropertyType();
                    // A missing key keeps SiteProfile's default value, and a property with no
                    // setter is skipped.
                    if (v == null || d.getWriteMethod() == null)
                        continue;
                    try {
                        // Only String, int, long and boolean properties are restored; any other
                        // type gives null and is skipped. A malformed number fails only that one
                        // property.
                        Object value = t == String.class ? (d.getName().equals(PASSWORD) ? cipher.decrypt(v) : v)
                                : t == int.class ? Integer.valueOf(v) : t == long.class ? Long.valueOf(v)
                                : t == boolean.class ? Boolean.valueOf(v) : null;
                        if (value != null)
                            d.getWriteMethod().invoke(site, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The allowed types come from their own text line and are empty when that line is
                // absent.
                site.parseAllowedTypes(p.getProperty(i + "." + TYPES, ""));
                sites.add(site);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() throws Exception {
        Properties p = new Properties();
        StringCipher cipher = new StringCipher();
        for (int i = 0; i < sites.size(); i++) {
            SiteProfile site = sites.get(i);
            for (PropertyDescriptor d : properties()) {
                if (d.getReadMethod() == null || d.getWriteMethod() == null)
                    continue;
                Object v = d.getReadMethod().invoke(site);
                // Null values and other types write no line, so on load they keep their defaults.
                if (v instanceof String || v instanceof Number || v instanceof Boolean)
                    p.setProperty(i + "." + d.getName(), d.getName().equals(PASSWORD) ? cipher.encrypt((String) v) : v.toString());
            }
            p.setProperty(i + "." + TYPES, site.getAllowedTypesText());
            // The name line is written for every site, as "null" when the site has none, because
            // load stops at the first index without a name line.
            p.setProperty(i + ".name", String.valueOf(site.getName()));
        }
        // A bare file name has no parent, so no folders are made.
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        // The whole file is rewritten, so a site removed from the list is also gone from disk
        // after save.
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
    }

    public SiteProfile getRootSite() {
        // The root is built once, so sites added or removed later change the list but not this
        // root's children.
        if (root == null) {
            root = new SiteProfile("");
            root.setRoot(true);
            for (SiteProfile site : sites)
                root.add(site);
        }
        return root;
    }

    public SiteProfile createSite(String name) {
        return new SiteProfile(name);
    }

    public void addSite(SiteProfile site) {
        sites.add(site);
    }

    public void removeSite(SiteProfile site, int index) {
        // The index is not used; the site is removed by equals.
        sites.remove(site);
    }

    public void storeSite(SiteProfile site, int index) {
        // A valid index replaces the site in that slot. Otherwise the site is appended unless it
        // is already present, so index -1 with a new site appends it.
        if (index >= 0 && index < sites.size())
            sites.set(index, site);
        else if (!sites.contains(site))
            sites.add(site);
    }

    public SiteProfile find(String name) {
        // Names are compared through String.valueOf, so a site with no name matches the name
        // "null".
        for (SiteProfile site : sites)
            if (String.valueOf(site.getName()).equals(name))
                return site;
        return null;
    }

    public boolean hasCurrentSite() {
        // No site is tracked as current here, and getCurrentSite returns null.
        return false;
    }

    public SiteProfile getCurrentSite() {
        return null;
    }
}
