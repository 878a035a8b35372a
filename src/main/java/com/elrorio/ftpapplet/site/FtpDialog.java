/*
 * Swing dialog for editing stored site entries through a SettingsPanel list with a ButtonPanel
 * toolbar, optionally beside a TreePanel navigator in a split pane. Its SiteStorage model is
 * either built from the session's settings as a FileStream or supplied by the caller. initLayout,
 * run from either constructor, wires the tree, list panel and toolbar buttons together and picks
 * the layout. Closing or reconnecting saves the list panel's edits and hands the model and the
 * selected entry's name back to the shared AppContext2 session; reconnecting also starts a
 * ConnectThread.
 */
package com.elrorio.ftpapplet.site;

import com.elrorio.ftpapplet.ConnectThread;
import com.elrorio.ftpapplet.AppSettings;
import com.elrorio.ftpapplet.SettingsPanel;
import com.elrorio.ftpapplet.AppContext2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JSplitPane;

public class FtpDialog extends JDialog {
   /**
    * Stays null when the list-only layout is chosen; refreshTree checks for this before using it.
    */
   protected TreePanel navigator;
   private SettingsPanel listPanel;
   private ButtonPanel toolbar;
   private SiteStorage model;
   public AppContext2 session;
   private AppSettings settings;
   private boolean readOnly = true;
   private int selectedIndex = -1;
   /**
    * Created lazily by getPopupMenu and reused on later calls.
    */
   private DialogPopupMenu popup = null;
   private static final String[] strings = new String[]{
           decode(""),
           decode("")};

   /**
    * Builds its own FileStream from the session settings; any exception during setup is printed
    * and swallowed, so the dialog can still be returned with some fields unset.
    */
   public FtpDialog(AppContext2 session, Frame owner, String dialogtitle, boolean readonly,
            int selectedFolderIndex) {
      super(owner, dialogtitle);

      try {
         this.selectedIndex = selectedFolderIndex;
         this.session = session;
         this.settings = this.session.getSettings();
         this.model = new FileStream(this.settings);
         this.readOnly = readonly;
         this.initLayout(selectedFolderIndex);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Same as the other constructor but edits the caller's SiteStorage, so the changes land in
    * storage the caller already holds.
    */
   public FtpDialog(AppContext2 session, SiteStorage model, Frame owner, String dialogtitle,
            boolean readonly, int selectedFolderIndex) {
      super(owner, dialogtitle);

      try {
         this.selectedIndex = selectedFolderIndex;
         this.session = session;
         this.settings = this.session.getSettings();
         this.model = model;
         this.readOnly = readonly;
         this.initLayout(selectedFolderIndex);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void display() {
      this.setLocationRelativeTo(this.getOwner());
      this.listPanel.requestFocusInWindow();
      this.setVisible(true);
   }

   public void initLayout(int selectedFolderIndex) {
      // Read once into a local so every branch below sees the same value.
      int guardCount = SiteProfile.guardCount;

      try {
         this.getContentPane().setBackground(this.session.getBackgroundColor());
         this.toolbar = new ButtonPanel(this, this.session);
         this.listPanel = new SettingsPanel(this.session, this.readOnly, this,
                  selectedFolderIndex);
         this.listPanel.setFocusable(true);
         this.listPanel.setBackground(this.session.getBackgroundColor());
         // Holds first whether the model has a current site; when guardCount is zero it is then
         // replaced by session.isTreeVisible(), so the tree layout depends on that setting.
         boolean splitPane = this.model.hasCurrentSite();

         layout: {
            if (guardCount == 0) {
               if (splitPane) {
                  // Copies the live connection's host, port and username into the current site and
                  // preselects that site in the list panel.
                  this.model.getCurrentSite().setHost(this.session.getConnectionInfo().getHost());
                  this.model.getCurrentSite().setPort(this.session.getConnectionInfo().getPort());
                  this.model.getCurrentSite().setHost(this.session.getConnectionInfo().getHost());
                  this.model.getCurrentSite().setUsername(this.session.getConnectionInfo().getUsername());
                  this.model.getCurrentSite().setUsername(this.session.getConnectionInfo().getUsername());
                  this.listPanel.setSelectedEntry(this.model.getCurrentSite());
               }

               this.listPanel.setSiteRepository(this.model);
               splitPane = this.session.isTreeVisible();
            }

            if (splitPane) {
               // The tree forwards events to the list panel, to both toolbar buttons and to the
               // list panel's selection listener, and its root is selected before it goes into the
               // split pane.
               this.navigator = new TreePanel(this.model);
               this.navigator.setBackground(this.session.getBackgroundColor());
               this.navigator.register(this.session.getResources());
               this.navigator.addListener(this.listPanel.getTreeListener());
               this.navigator.addListener(this.toolbar.primaryButton);
               this.navigator.addListener(this.toolbar.secondaryButton);
               this.navigator.addSelectionListener(this.listPanel.getTreeSelectionListener());
               this.navigator.selectRoot();
               JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.navigator, this.listPanel);
               splitter.setContinuousLayout(true);
               splitter.setOneTouchExpandable(true);
               splitter.setBackground(this.session.getBackgroundColor());
               this.getContentPane().setLayout(new BorderLayout());
               this.getContentPane().add(splitter, "Center");
               this.getContentPane().add(this.toolbar, "South");
               this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
               this.navigator.setSource(this.listPanel);
               // The labeled break skips the list-only layout only when guardCount is zero;
               // otherwise control falls through to it.
               if (guardCount == 0) {
                  break layout;
               }
            }

            // List-only layout: the list panel fills the center and the toolbar sits at the south
            // edge.
            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(this.listPanel, "Center");
            this.getContentPane().add(this.toolbar, "South");
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
         }

         this.listPanel.setPreferredSize(
                  new Dimension(this.listPanel.getPreferredSize().width, selectedFolderIndex));
         // Packs to the preferred sizes before centering, so the position is computed from the
         // final size.
         this.pack();
         this.setLocationRelativeTo(this.getOwner());
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Runs outside the try, so the popup menu is created and its items enabled even when layout
      // setup threw.
      this.getPopupMenu().setItemsEnabled(true);
   }

   public void reload() {
      this.listPanel.refreshTree();
   }

   public void refresh() throws Exception {
      this.refreshTree(true);
   }

   /**
    * Saves the list panel's edits first, then asks the tree to select the folder named by the
    * selected entry, forwarding updatetasks. When guardCount is zero and no tree exists, it
    * returns right after saving.
    */
   public void refreshTree(boolean updatetasks) throws Exception {
      this.listPanel.saveChanges();
      TreePanel navigator = this.navigator;
      if (SiteProfile.guardCount == 0) {
         if (navigator == null) {
            return;
         }

         navigator = this.navigator;
      }

      navigator.selectFolder(this.listPanel.getSelectedEntry().getName(), updatetasks);
   }

   /**
    * Order matters: the current connection is dropped and the remote view cleared, edits are saved
    * and the selected entry's name becomes the start folder, the dialog is disposed, the model is
    * handed to the session, and only then does a new ConnectThread start.
    */
   public void reconnect() {
      this.session.disconnect();
      this.session.clearRemoteView();
      this.listPanel.saveChanges();
      String lastFolder = this.listPanel.getSelectedEntry().getName();
      this.session.setStartFolder(lastFolder);
      this.setVisible(false);
      this.dispose();
      this.session.setSiteStorage(this.model);
      ConnectThread sessionTask = new ConnectThread(this.session);
      sessionTask.start();
   }

   /**
    * Unlike reconnect, it records the selected entry as the last folder instead of the start
    * folder and starts no connection; the dialog is disposed before the edits are saved.
    */
   public void closeDialog() {
      this.setVisible(false);
      this.dispose();
      this.listPanel.saveChanges();
      this.session.setSiteStorage(this.model);
      this.session.setLastFolder(this.listPanel.getSelectedEntry().getName());
   }

   public void setToolbarEnabled(boolean enabled) {
      this.toolbar.setButtonsEnabled(enabled);
   }

   public DialogPopupMenu getPopupMenu() {
      DialogPopupMenu menu = this.popup;
      // A new menu is built only when guardCount is zero and none exists yet; the same instance is
      // returned afterwards.
      if (SiteProfile.guardCount == 0) {
         if (menu == null) {
            this.popup = new DialogPopupMenu(this, null);
         }

         menu = this.popup;
      }

      return menu;
   }

   public SettingsPanel getListPanel() {
      return this.listPanel;
   }

   // Reverses the XOR obfuscation applied to the constant strings.
   private static String decode(String value) {
      char[] chars = value.toCharArray();
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         char key;
         switch(i % 5) {
         case 0:
            key = 120;
            break;
         case 1:
            key = 115;
            break;
         case 2:
            key = 8;
            break;
         case 3:
            key = 33;
            break;
         default:
            key = 96;
         }

         // The key cycles by index modulo 5, so index 0 uses 120 and index 7 uses 8 (7 % 5 = 2).
         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}
