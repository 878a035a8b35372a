package com.elrorio.ftpapplet.site;

import com.elrorio.ftpapplet.AppController;
import com.elrorio.ftpapplet.Resources;
import com.elrorio.ftpapplet.SettingsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * <code>TreePanel</code> is a class which contains a JTree handle.
 */
public class TreePanel extends JPanel
{
    /** Tree object for displaying data hierarchy */
    private JTree tree;

    /** Root node of the hierarchy */
    protected SiteProfile rootNode;

    /** Constant for panel preferred width */
    static final int PREFERRED_WIDTH = 460;

    /** Constant for panel short height */
    static final int SHORT_HEIGHT = 300;

    /** Constant for panel medium height */
    static final int MEDIUM_HEIGHT = 340;

    /** Constant for panel LARGER width */
    static final int LARGE_WIDTH = 640;

    /** Storage object */
    private SiteStorage store;

    /** Tree model that is a data container */
    private SiteTreeModel treeModel;

    private static final String iconPath = decode("");

    /** List of <code>SiteSelectionListener</code> objects */
    private List listeners = new ArrayList();

    private JScrollPane scrollPane = null;

    /** The texts of the panel's messages */
    private AppController resources;

    private static final String[] labels = {
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * Reverses the XOR encoding of the string constants.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * TreePanel constructor.
     *
     * @param storage the storage object for managing sites.
     */
    public TreePanel(SiteStorage storage)
    {
        this.setLayout(new java.awt.BorderLayout());
        store = storage;
        initTree();
    }

    /**
     * Initialize and load a tree panel with the data from the root node.
     */
    private void initTree()
    {
        rootNode = store.getRootSite();

        treeModel = new SiteTreeModel(store, rootNode);

        tree = new JTree(treeModel);
        tree.setFocusable(true);
        tree.setPreferredSize(new Dimension(150,
                tree.getPreferredSize().height));
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        ImageIcon icon = new ImageIcon(Resources.class.getResource(iconPath));

        renderer.setLeafIcon(icon);
        renderer.setClosedIcon(icon);
        renderer.setOpenIcon(icon);
        tree.setCellRenderer(renderer);

        scrollPane = new JScrollPane(tree);
        add("Center", scrollPane);

        setOpaque(true);

        tree.setEditable(true);
        tree.setExpandsSelectedPaths(false);
        tree.addTreeSelectionListener(new TreeSelectionHandler(this));
        tree.setCellEditor(new SiteCellEditor(this, tree,
                (DefaultTreeCellRenderer) tree.getCellRenderer()));
        tree.setInvokesStopCellEditing(true);
        selectRoot();
    }

    /**
     * Set the root node selected.
     */
    public void selectRoot()
    {
        TreePath treePath = new TreePath(rootNode.getPath());

        tree.setSelectionPath(treePath);
        fireListeners();
    }

    /**
     * Add a new node to the tree.
     *
     * @return The path to the new node.
     *
     * @throws Exception If error occurs
     */
    public TreePath addNode() throws Exception
    {
        tree.setPreferredSize(null);
        tree.invalidate();
        tree.validate();
        tree.repaint();

        SiteProfile node = treeModel.addSite(store
                .createSite(labels[2]));
        TreePath path = new TreePath(node.getPath());
        store.addSite(node);
        store.save();
        tree.setPreferredSize(new Dimension(150,
                tree.getPreferredSize().height));
        JScrollBar sBar = scrollPane.getVerticalScrollBar();
        sBar.setValue(sBar.getMaximum());
        tree.invalidate();
        tree.validate();
        tree.repaint();
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        tree.startEditingAtPath(path);
        return path;
    }

    /**
     * Set the selected node to the <code>TreePath</code> object.
     *
     * @param path the TreePath to select
     */
    public void selectPath(TreePath path)
    {
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        tree.startEditingAtPath(path);
    }

    /**
     * Delete a node from the tree.
     *
     * @throws Exception If error occurs
     */
    public void deleteNode() throws Exception
    {
        TreePath selectionPath = tree.getSelectionPath();
        Object selected = selectionPath;
if (SiteProfile.guardCount == 0) {
        if (selected == null) return;
        selected = selectionPath.getLastPathComponent();
}
        DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) selected;
        MutableTreeNode parent = (MutableTreeNode) node.getParent();
        SiteProfile siteNode =
                (SiteProfile) selectionPath
                        .getLastPathComponent();
if (SiteProfile.guardCount == 0) {
        if (parent != null) {
            tree.setPreferredSize(null);
            tree.invalidate();
            tree.validate();
            tree.repaint();
            int index = treeModel.indexOf(siteNode);
            store.removeSite(siteNode, index);
            treeModel.removeNodeFromParent(node);
            store.save();
            selectRoot();
        }
        tree.setPreferredSize(new Dimension(150,
                tree.getPreferredSize().height));
        tree.invalidate();
        tree.validate();
}
        tree.repaint();
    }

    /**
     * Insert a node into the tree with a default (true) variable
     * which will indicate whether to reload the tree or not.
     *
     * @param newSite the new site object to be inserted
     *
     * @throws Exception If error occurs
     */
    public void insertNode(SiteProfile newSite) throws Exception
    {
        insertNodeAt(newSite, true);
    }

    /**
     * Insert a node into the tree.
     *
     * @param newSite the new site object to be inserted
     * @param reload true - reload the model<br>false - DO NOT reload the model
     *
     * @throws Exception If error occurs
     */
    public void insertNodeAt(SiteProfile newSite, boolean reload)
            throws Exception
    {
        TreePath selectionPath = tree.getSelectionPath();
        Object selected = selectionPath;
if (SiteProfile.guardCount == 0) {
        if (selected == null) return;
        selected = selectionPath.getLastPathComponent();
}
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selected;
        MutableTreeNode parent = (MutableTreeNode) node.getParent();

        int index = treeModel.indexOfName(newSite.getName());

        store.storeSite(newSite, index);
        store.save();

if (SiteProfile.guardCount == 0) {
        if (reload) {
            treeModel.reload(parent);
        } else {
            return;
        }
}
        TreePath treePath = new TreePath(newSite.getPath());

        tree.setSelectionPath(treePath);
        tree.scrollPathToVisible(new TreePath(newSite.getPath()));
    }

    /**
     * Rename a node with a new site's object name.
     *
     * @param newSite The new site object to get a new name
     *
     * @throws Exception If error occurs
     */
    public void renameNode(SiteProfile newSite) throws Exception
    {
        TreePath selectionPath = tree.getSelectionPath();
        Object selected = selectionPath;
if (SiteProfile.guardCount == 0) {
        if (selected == null) return;
        selected = selectionPath.getLastPathComponent();
}
        SiteProfile siteNode = (SiteProfile) selected;

        String name =
                JOptionPane.showInputDialog(getParent(),
                        resources == null ? labels[0] : resources.getString(labels[0]),
                        siteNode.getName());
if (SiteProfile.guardCount == 0) {
        if (name == null) return;
}
        // holds the empty-name flag until the index is looked up
        int index = name.equals("") ? 1 : 0;
if (SiteProfile.guardCount == 0) {
        if (index != 0) return;

        treeModel.valueForPathChanged(selectionPath, name);
        treeModel.reload();
        index = treeModel.indexOfName(name);
}

        store.storeSite(newSite, index);
        store.save();

        TreePath treePath = new TreePath(siteNode.getPath());

        tree.setSelectionPath(treePath);
        tree.scrollPathToVisible(new TreePath(siteNode.getPath()));
    }

    /**
     * Add a selection listener to the tree.
     *
     * @param listener The listener to add
     */
    public void addSelectionListener(TreeSelectionListener listener)
    {
        tree.addTreeSelectionListener(listener);
    }

    /**
     * Notify the registered listeners.
     */
    private void fireListeners()
    {
        Iterator listenerIterator = listeners.iterator();

        while (listenerIterator.hasNext()) {
            SiteSelectionListener listener =
                    (SiteSelectionListener) listenerIterator.next();
            listener.selectionChanged();
if (SiteProfile.guardCount != 0) {
            break;
            }
        }
    }

    /**
     * Set the source of the panel's texts.
     *
     * @param resources the texts
     */
    public void register(AppController resources)
    {
        this.resources = resources;
    }

    /**
     * Add a listener to the object.
     *
     * @param listener The listener to add
     */
    public void addListener(SiteSelectionListener listener)
    {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Set the tree enable or disable for editing.
     *
     * @param value true - enable the tree for editing
     * <br>false - disable the tree for editing
     */
    public void setEditable(boolean value)
    {
        tree.setEditable(value);
    }

    protected void setSource(SettingsPanel source)
    {
        treeModel.setSource(source);
    }

    /**
     * Select the site of the given name, or the root when there is none.
     *
     * @param name the site's name
     * @param edit true - start editing the name
     */
    public void selectFolder(String name, boolean edit)
    {
        int index = treeModel.indexOfName(name);
        if (index < 0) {
            selectRoot();
            return;
        }
        TreePath path = new TreePath(((SiteProfile) rootNode.getChildAt(index)).getPath());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        if (edit)
            tree.startEditingAtPath(path);
    }

    static void fireListeners(TreePanel panel)
    {
        panel.fireListeners();
    }

    static JTree getTree(TreePanel panel)
    {
        return panel.tree;
    }

    static SiteStorage getStore(TreePanel panel)
    {
        return panel.store;
    }
}
