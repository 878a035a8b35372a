/*
 * Modal dialog that lets the user pick a directory from a tree and applies the choice to the
 * shared context. In roots mode the top-level entries come from the context's remote directories,
 * and a pick either changes the live session's directory and refreshes the remote list, or is
 * stored for later when there is no connection. Otherwise the entries are the context's local
 * directories, sorted, plus the user's home directory, and a pick sets the local directory.
 * Buttons and tree listeners call back into handleEvent, which either applies the selection or
 * just closes.
 */
package com.elrorio.ftpapplet;

import cz.autel.dmi.HIGConstraints;
import cz.autel.dmi.HIGLayout;

import java.awt.AWTEvent;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;


public class DirectoryChooserDialog extends JDialog {
   private AppContext2 context;
   private boolean rootsMode;
   private JLabel label;
   private JTree tree;
   private ButtonPanel buttonPanel;
   private ImageIcon icon;
   /**
    * Entries 0 and 1 are resolved through the context as the label text for local and roots mode
    * respectively.
    */
   private static final String[] strings;
   private static final String normalIconPath;
   private static final String rootIconPath;

   public DirectoryChooserDialog(AppContext2 context, boolean rootsMode, JFrame owner, String title) {
      super(owner, title, true);
      this.context = context;
      this.rootsMode = rootsMode;
      this.initComponents();
      // Only a JFrame owner is used as the anchor for positioning; any other owner falls through
      // to centring.
      if(context.getOwnerComponent() instanceof JFrame) {
         this.setLocationRelativeTo(context.getOwnerComponent());
         return;
      }

      // No frame to position against, so let the context place the dialog.
      AppContext2.centerWindow(this);
   }

   private void initComponents() {
      this.setBackground(this.context.getBackgroundColor());
      // Both outer columns are 11 wide around one central column; label, tree and buttons go in
      // column 2 at rows 2, 4 and 6.
      int[] columnSpecs = new int[]{11, 0, 11};
      int[] rowSpecs = new int[0];
      HIGLayout layout = new HIGLayout(columnSpecs, rowSpecs);
      HIGConstraints constraints = new HIGConstraints();
      this.getContentPane().setLayout(layout);
      if(this.rootsMode) {
         this.label = new JLabel(this.context.getString(strings[1]));
      } else {
         this.label = new JLabel(this.context.getString(strings[0]));
      }

      this.label.setForeground(this.context.getForegroundColor());
      DirectoryActionListener dirActionListener = new DirectoryActionListener(this);
      CloseWindowListener closeListener = new CloseWindowListener(this);
      TreeKeyListener keyArrowListener = new TreeKeyListener(this);
      this.buttonPanel = new ButtonPanel(this.context, dirActionListener, keyArrowListener);
      this.getContentPane().add(this.buttonPanel, constraints.rc(6, 2, ""));
      DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
      DefaultMutableTreeNodesCollection node;
      if(this.rootsMode) {
         // The for-update adds each node to the root after the body creates it, so remote entries
         // keep the context's enumeration order, unsorted.
         for(Enumeration directories = this.context.getRemoteDirectories(); directories.hasMoreElements(); treeRoot.add(node)) {
            node = new DefaultMutableTreeNodesCollection(this, directories.nextElement().toString());
         }
      } else {
         // Local directories are sorted with FileComparator and flagged local; the home directory
         // is appended last, outside the sort and without the local flag.
         List localDirs = Collections.list(this.context.getLocalDirectories());
         Collections.sort(localDirs, new FileComparator(this));
         Iterator iterator = localDirs.iterator();

         while(iterator.hasNext()) {
            File path = (File)iterator.next();
            node = new DefaultMutableTreeNodesCollection(this, path);
            node.setLocal(true);
            treeRoot.add(node);
         }

         File propertyDir = new File(System.getProperty("user.home"));
         node = new DefaultMutableTreeNodesCollection(this, propertyDir);
         treeRoot.add(node);
      }

      DirectoryTreeSupport treeSupport = new DirectoryTreeSupport();
      DirectoryTreeModel treeModel = new DirectoryTreeModel(treeRoot, treeSupport);
      this.tree = new DirectoryTree(this, treeModel);
      this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      this.tree.setEditable(false);
      // Hiding the invisible root makes every added directory show as a top-level entry.
      this.tree.setRootVisible(false);
      if(this.rootsMode) {
         // The dialog's icon follows the mode, matching the label choice above.
         this.icon = new ImageIcon(DirectoryChooserDialog.class.getResource(rootIconPath));
      } else {
         this.icon = new ImageIcon(DirectoryChooserDialog.class.getResource(normalIconPath));
      }

      DirectoryCellRenderer cellRenderer = new DirectoryCellRenderer(this);
      this.tree.setCellRenderer(cellRenderer);
      this.getContentPane().add(this.label, constraints.rc(2, 2));
      JScrollPane scrollPane = new JScrollPane(this.tree);
      this.getContentPane().add(scrollPane, constraints.rc(4, 2));
      this.pack();
      // Listeners are attached only after pack, once all components exist.
      this.addWindowListener(closeListener);
      this.tree.addKeyListener(keyArrowListener);
      this.tree.addMouseListener(new TreeMouseListener(this));
   }

   /**
    * Sources other than the three checked types are ignored.
    */
   public void handleEvent(AWTEvent event) {
      Object eventSource = event.getSource();
      // The action button and any JTree source such as a double-click or Enter both open the
      // selection; cancel only closes.
      if(eventSource instanceof ActionButton) {
         this.openSelected();
      } else if(eventSource instanceof CancelButton) {
         this.dispose();
      } else if(eventSource instanceof JTree) {
         this.openSelected();
      }

   }

   private void openSelected() {
      // The dialog is closed before the selection is read; the tree still holds it, and with no
      // selection the dialog simply closes without changes.
      this.dispose();
      DefaultMutableTreeNode selectedDir = (DefaultMutableTreeNode)this.tree.getLastSelectedPathComponent();
      if(selectedDir != null) {
         if(this.rootsMode) {
            final String path = selectedDir.toString();
            // With a live connection the session's directory changes at once, and the remote list
            // is marked invalid before the refresh; any failure is only printed because the dialog
            // is already gone.
            if(this.context.isConnected()) {
               try {
                  this.context.getSession().setDir(path);
                  this.context.setRemoteListValid(false);
                  this.context.refreshRemoteList();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               // Without a connection the path is only remembered in the context.
               this.context.setRemoteDirectory(path);
            }
         } else {
            // The node's text is used directly as the local path.
            this.context.setLocalDirectory(new File(selectedDir.toString()));
         }

      }
   }

   @Override
   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if(visible) {
         // Layout is redone after showing so the tree is sized to the visible dialog.
         this.tree.doLayout();
      }
   }

   static {
      // The icon paths and label keys are built once at class load through decode.
      rootIconPath = decode("");
      normalIconPath = decode("");
      strings = new String[]{decode(""), decode(""), decode("")};
   }

   // Reverses the XOR obfuscation applied to the string constants.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for(int i = 0; i < chars.length; i++) {
         int key;
         // The key cycles through five values by index modulo 5, so indices 0 and 5 both use 98
         // and index 6 uses 110.
         switch(i % 5) {
            case 0:
               key = 98;
               break;
            case 1:
               key = 110;
               break;
            case 2:
               key = 112;
               break;
            case 3:
               key = 42;
               break;
            default:
               key = 102;
         }

         // XOR with the same key is its own inverse, so applying decode twice returns the input.
         chars[i] = (char)(chars[i] ^ key);
      }

      // The result is interned so equal constants share one String instance.
      return (new String(chars)).intern();
   }
}
