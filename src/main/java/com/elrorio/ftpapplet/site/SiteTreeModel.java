/*
 * Keeps site profiles as the direct children of one root node and writes a renamed site back to
 * the store. addSite appends a node after the root's last child, and indexOf or indexOfName give a
 * child's position, or -1 when it is absent. When the tree editor commits a name,
 * valueForPathChanged renames the node, tells the tree, then stores and saves the site.
 */
package com.elrorio.ftpapplet.site;

import com.elrorio.ftpapplet.SettingsPanel;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** The site tree: the root site and the sites under it. A name edited in the tree is saved to the store. */
public class SiteTreeModel extends DefaultTreeModel {

    private final SiteStorage store;
    private SettingsPanel source;

    public SiteTreeModel(SiteStorage store, SiteProfile root) {
        super(root);
        this.store = store;
    }

    public void setSource(SettingsPanel source) {
        this.source = source;
    }

    private SiteProfile rootSite() {
        return (SiteProfile) getRoot();
    }

    public SiteProfile addSite(SiteProfile site) {
        insertNodeInto(site, rootSite(), rootSite().getChildCount());
        return site;
    }

    public int indexOf(SiteProfile site) {
        return rootSite().getIndex(site);
    }

    public int indexOf(String name) {
        return indexOfName(name);
    }

    public int indexOfName(String name) {
        // A null name is compared as the string "null". When names repeat, the first match wins.
        for (int i = 0; i < rootSite().getChildCount(); i++)
            if (String.valueOf(((SiteProfile) rootSite().getChildAt(i)).getName()).equals(name))
                return i;
        return -1;
    }

    public void valueForPathChanged(TreePath path, Object value) {
        SiteProfile site = (SiteProfile) path.getLastPathComponent();
        site.setName(String.valueOf(value));
        nodeChanged(site);
        // The child index serves as the store's list position. The root, or a node not under it,
        // gives -1 and is neither stored nor saved.
        int index = indexOf(site);
        if (index < 0)
            return;
        store.storeSite(site, index);
        try {
            store.save();
        } catch (Exception e) {
            // A failed save is printed and shown in a dialog, but the new name stays in the tree.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        }
    }
}
