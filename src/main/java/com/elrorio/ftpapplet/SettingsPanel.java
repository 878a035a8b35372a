/*
 * Builds a tabbed Swing form that edits one SiteProfile and copies values both ways between its
 * controls and that profile. The constructor runs buildLayout, which puts the server grid on the
 * main tab, stacks optional groups on a details tab, and adds options and credentials tabs
 * according to the owner's visibility flags. Choosing a connection type reaches
 * updateConnectionType through itemStateChanged and reshapes the form per protocol. A tree
 * selection reaches handleTreeSelection, which may save pending edits before showProfile loads the
 * new site. saveSelectedEntry writes controls back into selectedEntry and saveChanges persists
 * siteStorage.
 */
package com.elrorio.ftpapplet;

import com.elrorio.util.swing.spinner.LongSpinner;
import com.elrorio.filetransfer.AftpFileTransfer;
import com.elrorio.ftpapplet.site.DialogPopupMenu;
import com.elrorio.ftpapplet.site.FtpDialog;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.ftpapplet.site.SiteSelectionListener;
import com.elrorio.ftpapplet.site.SiteStorage;
import com.elrorio.ftpapplet.site.SiteTreeModel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Registers itself as ItemListener on only two controls, passiveModeBox and connectionTypeCombo.
 * Every other input reports to formListener, the dialog's popup menu, whose modified flag
 * handleTreeSelection reads before switching sites. Almost every method branches on
 * AppContext2.state and follows its full path only when that value is 0. Controls for hidden
 * groups may never be created, so new code that touches a control must check the same owner
 * visibility flag that guards its construction.
 */
public class SettingsPanel extends JPanel implements ItemListener {
   private static final long MILLIS_PER_SECOND = 1000L;
   /**
    * Taken from owner.getSettings() in the constructor and read by the build methods for initial
    * texts, ports and the protocol. It is not written back; edited values go into selectedEntry
    * instead.
    */
   private AppSettings settings;
   private AppContext2 owner;
   /**
    * Maps each connection-type label shown in connectionTypeCombo to its bare protocol token, for
    * example a prefix entry plus "sftp" mapping to "sftp". buildConnectionTypeCombo fills it.
    * selectConnectionType searches it by value, while updateConnectionType and saveSelectedEntry
    * look up the token for the current selection.
    */
   private Hashtable protocolLabels;
   private JCheckBox passiveModeBox;
   private JCheckBox secureBox;
   private JLabel portLabel;
   private JLabel hostLabel;
   private JComboBox protocolCombo;
   private JLabel userLabel;
   private JLabel passwordLabel;
   private JLabel directoryLabel;
   private JTextField directoryField;
   private JTextField usernameField;
   private JPasswordField passwordField;
   private JComboBox connectionTypeCombo;
   private JLabel connectionTypeLabel;
   private JLabel hostNameLabel;
   private JLabel passphraseLabel;
   private JLabel securityModeLabel;
   private JLabel remoteDirLabel;
   private JPasswordField passphraseField;
   private JTextField hostField;
   private JTextField portField;
   private JTextField initialDirField;
   private JTextField timeoutField;
   private JTextField remoteDirField;
   private JComboBox securityModeCombo;
   private JLabel connectTimeoutLabel;
   private LongSpinner connectTimeoutSpinner;
   private JLabel connectTimeoutUnitLabel;
   private JLabel readTimeoutLabel;
   private LongSpinner readTimeoutSpinner;
   private JLabel readTimeoutUnitLabel;
   private JCheckBox useProxyBox;
   private JLabel sshKeyLabel;
   private JTextField sshKeyField;
   private JPanel schedulePanel;
   private JLabel intervalLabel;
   private LongSpinner intervalSpinner;
   private JCheckBox trustAllBox;
   private SiteStorage siteStorage;
   /**
    * Together with owner.isConnectionTypeVisible(), decides whether the connection-type label and
    * combo are shown at all; the combo still exists and drives the layout when hidden.
    */
   private boolean showAdvanced;
   protected TreeSelectionListener treeSelectionListener;
   protected SiteSelectionListener treeListener;
   /**
    * The profile the form currently edits. buildLayout seeds it with an empty SiteProfile, so
    * saveSelectedEntry has a target before any tree selection. showProfile replaces it with the
    * selected node, and several methods call setConnected on it.
    */
   protected SiteProfile selectedEntry = null;
   /**
    * Set when the root node is selected and the fields are disabled. showProfile re-enables the
    * fields once and clears the flag, so a repeated root selection does not disable them again.
    */
   private boolean initialSelection = false;
   private JLabel localRootLabel;
   private JTextField localRootField;
   private JButton localRootBrowseButton;
   private JPasswordField charsetField;
   private JLabel charsetLabel;
   private JCheckBox strictBox;
   private JCheckBox retryBox;
   private JCheckBox resumeBox;
   private JComboBox transferModeCombo;
   private JLabel transferModeLabel;
   private JCheckBox asciiBox;
   private JCheckBox compressedBox;
   private JLabel mirrorLabel;
   private JTextField mirrorField;
   private JButton mirrorBrowseButton;
   private JLabel mirrorPathLabel;
   private JTextField mirrorPathField;
   private JCheckBox tunnelBox;
   private JTextField tunnelHostField;
   private JButton tunnelBrowseButton;
   private JCheckBox autoConnectBox;
   private JCheckBox enabledBox;
   private JCheckBox sslEnabledBox;
   private JFileChooser proxyHostChooser;
   private JTextField proxyHostField;
   private JButton proxyHostBrowseButton;
   private JLabel labelLabel;
   private JPasswordField proxyUserField;
   private JLabel proxyUserLabel;
   private JFileChooser labelChooser;
   private JLabel proxyHostLabel;
   private JTextField labelField;
   private JButton labelBrowseButton;
   private JLabel remotePathLabel;
   private JTextField remotePathField;
   private JLabel commentLabel;
   private JFileChooser commentFileChooser;
   private JTextField commentField;
   private JLabel notesLabel;
   private JPasswordField notesField;
   private JButton commentBrowseButton;
   private JPanel hiddenPanel;
   private JCheckBox hiddenBox;
   private JPanel userPanel;
   private JPanel transferModePanel;
   private JPanel optionsPanel;
   private OptionsPanel optionsTab;
   private JPanel credentialsPanel;
   private JPanel keyPanel;
   private JPanel serverPanel;
   private JPanel connectionPanel;
   private JPanel advancedPanel;
   private JCheckBox verboseBox;
   /**
    * One GridBagConstraints object reused for every cell of serverPanel. Each add sets gridx,
    * gridy and weightx explicitly, because whatever a previous add left behind carries over to the
    * next cell.
    */
   private GridBagConstraints gridConstraints = null;
   private FtpDialog dialog = null;
   private JTabbedPane tabbedPane = null;
   /**
    * Computed by buildLayout from the owner's custom width or MainFrame.defaultWidth. It sets the
    * width of each tab and of the rigid fillers.
    */
   private int panelHeight = 0;
   private int panelWidth = 0;
   private JPanel mainTab = null;
   private JPanel detailsTab = null;
   private JPanel spareTab = null;
   private JLabel optionsTabLabel = null;
   private JPanel credentialsTab = null;
   /**
    * The dialog's popup menu is attached as item, document and change listener to most inputs. It
    * must be read before any build helper runs, because those helpers register it.
    */
   private DialogPopupMenu formListener;
   /**
    * Fixed preferred size, assigned in the static block, that every custom tab label gets so all
    * tab headers have the same width and height.
    */
   private static int tabLabelWidth;
   private static int tabLabelHeight;
   /**
    * Decoded once in the static block; resetFields puts it into remotePathField.
    */
   private static String blankText;
   /**
    * Table of texts used as localization keys, action commands, combo items, port texts and
    * comparison values, each built at class load by toChars and then decodeChars. Code refers to
    * entries only by position, so inserting or reordering an entry changes the meaning of every
    * strings[n] reference. Several methods compare the combo selection against an entry
    * concatenated with a protocol token, and those comparisons must match the labels that
    * getProtocolEntries builds.
    */
   private static final String[] strings = {decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")),
         decodeChars(toChars("")), decodeChars(toChars("")),
         decodeChars(toChars(""))};

   /**
    * The fields must be assigned in this order. buildLayout calls dialog.getPopupMenu(), reads
    * settings, and fills protocolLabels, so all three must exist before it runs. panelHeight must
    * also be set first, because the tab sizes and filler heights are derived from it.
    */
   public SettingsPanel(AppContext2 owner, boolean showAdvanced, FtpDialog dialog, int panelHeight) {
      this.dialog = dialog;
      this.owner = owner;
      this.showAdvanced = showAdvanced;
      // Cached once. Later code mostly uses this copy, although buildLayout asks the owner again
      // when it preselects the connection type.
      this.settings = owner.getSettings();
      this.protocolLabels = new Hashtable();
      this.panelHeight = panelHeight;
      // Every control is created here. Once construction finishes, the panel is fully laid out and
      // selectedEntry holds an empty profile.
      this.buildLayout();
   }

   /**
    * Builds every group in a fixed order. It places the server rows, collects optional groups into
    * mainPanel, creates the tabs, and finally selects the initial connection type and applies
    * borders. Later steps depend on controls built by earlier ones, for example
    * getMainFillerHeight reads fields created above it, so moving a build call can leave a field
    * null.
    */
   private void buildLayout() {
      int state = AppContext2.state;
      // Must come before any build helper, because each helper adds formListener to the controls
      // it creates.
      this.formListener = this.dialog.getPopupMenu();
      // Uses the owner's custom width when state is 0 and hasCustomWidth() is true; in every other
      // case it falls back to MainFrame.defaultWidth.
      if (state == 0) {
         if (this.owner.hasCustomWidth()) {
            this.panelWidth = this.owner.getCustomWidth();
            if (state != 0) {
               this.panelWidth = MainFrame.defaultWidth;
            }
         } else {
            this.panelWidth = MainFrame.defaultWidth;
         }
      } else {
         this.panelWidth = MainFrame.defaultWidth;
      }

      // A vertical box of optional groups (user, transfer mode, options, key, schedule, advanced,
      // connection). It ends up on the details tab, and only groups whose owner flag is set are
      // added to it.
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      this.connectionPanel = new JPanel();
      this.userPanel = new JPanel();
      this.hiddenPanel = new JPanel();
      this.transferModePanel = new JPanel();
      this.advancedPanel = new JPanel();
      this.connectionPanel.setBackground(this.owner.getBackgroundColor());
      this.userPanel.setBackground(this.owner.getBackgroundColor());
      this.hiddenPanel.setBackground(this.owner.getBackgroundColor());
      this.transferModePanel.setBackground(this.owner.getBackgroundColor());
      this.advancedPanel.setBackground(this.owner.getBackgroundColor());
      mainPanel.setOpaque(true);
      mainPanel.setBackground(this.owner.getBackgroundColor());
      this.userPanel.setOpaque(true);
      this.transferModePanel.setOpaque(true);
      this.connectionPanel.setOpaque(true);
      this.advancedPanel.setOpaque(true);
      // Gives saveSelectedEntry and setConnected a non-null target before the user picks any site.
      this.selectedEntry = new SiteProfile();
      this.serverPanel = new JPanel(new GridBagLayout());
      this.serverPanel.setBackground(this.owner.getBackgroundColor());
      this.serverPanel.setOpaque(true);
      // Rows are filled top to bottom. Row 0 holds host and port, row 1 remote dir and passive
      // box, row 2 passphrase and secure box, row 3 connection type, row 4 security mode, rows 5
      // and 6 the timeouts, row 7 the proxy box, and rows 8 to 10 mirror, mirror path and tunnel.
      this.gridConstraints = new GridBagConstraints();
      this.gridConstraints.fill = GridBagConstraints.HORIZONTAL;
      this.buildHostNameLabel();
      this.buildHostField();
      this.buildPortField();
      this.gridConstraints.gridx = 0;
      this.gridConstraints.gridy = 0;
      // Column weights 0.15, 1.0 and 0.15 let the middle column take nearly all extra width; for
      // example, 100 spare pixels split about 12, 77 and 12.
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.hostNameLabel, this.gridConstraints);
      this.gridConstraints.gridx = 1;
      this.gridConstraints.gridy = 0;
      this.gridConstraints.weightx = 1.0;
      this.serverPanel.add(this.hostField, this.gridConstraints);
      this.gridConstraints.gridx = 2;
      this.gridConstraints.gridy = 0;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.portField, this.gridConstraints);
      this.buildRemoteDirLabel();
      this.buildRemoteDirField();
      this.buildPassiveModeBox();
      this.gridConstraints.gridx = 0;
      this.gridConstraints.gridy = 1;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.remoteDirLabel, this.gridConstraints);
      this.gridConstraints.gridx = 1;
      this.gridConstraints.gridy = 1;
      this.gridConstraints.weightx = 1.0;
      this.serverPanel.add(this.remoteDirField, this.gridConstraints);
      this.gridConstraints.gridx = 2;
      this.gridConstraints.gridy = 1;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.passiveModeBox, this.gridConstraints);
      this.buildPassphraseLabel();
      this.buildPassphraseField();
      this.buildSecureBox();
      this.gridConstraints.gridx = 0;
      this.gridConstraints.gridy = 2;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.passphraseLabel, this.gridConstraints);
      this.gridConstraints.gridx = 1;
      this.gridConstraints.gridy = 2;
      this.gridConstraints.weightx = 1.0;
      this.serverPanel.add(this.passphraseField, this.gridConstraints);
      this.gridConstraints.gridx = 2;
      this.gridConstraints.gridy = 2;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.secureBox, this.gridConstraints);
      this.buildConnectionTypeLabel();
      this.buildConnectionTypeCombo();
      this.gridConstraints.gridx = 0;
      this.gridConstraints.gridy = 3;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.connectionTypeLabel, this.gridConstraints);
      this.gridConstraints.gridx = 1;
      this.gridConstraints.gridy = 3;
      this.gridConstraints.weightx = 1.0;
      this.serverPanel.add(this.connectionTypeCombo, this.gridConstraints);
      this.gridConstraints.gridx = 2;
      this.gridConstraints.gridy = 3;
      this.gridConstraints.weightx = 0.15;
      // Column 2 of row 3 has no control, so a 100-pixel-wide rigid area half the combo's height
      // keeps the column from collapsing.
      this.serverPanel
            .add(Box.createRigidArea(new Dimension(100, this.connectionTypeCombo.getPreferredSize().height / 2)),
                  this.gridConstraints);
      this.buildSecurityModeLabel();
      this.buildSecurityModeCombo();
      this.gridConstraints.gridx = 0;
      this.gridConstraints.gridy = 4;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.securityModeLabel, this.gridConstraints);
      this.gridConstraints.gridx = 1;
      this.gridConstraints.gridy = 4;
      this.gridConstraints.weightx = 1.0;
      this.serverPanel.add(this.securityModeCombo, this.gridConstraints);
      // Builds both timeout rows and the proxy box in one step, so the seven components exist
      // before rows 5 to 7 reference them.
      this.buildTimeoutComponents();
      this.gridConstraints.gridx = 0;
      this.gridConstraints.gridy = 5;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.connectTimeoutLabel, this.gridConstraints);
      this.gridConstraints.gridx = 1;
      this.gridConstraints.gridy = 5;
      this.gridConstraints.weightx = 1.0;
      this.serverPanel.add(this.connectTimeoutSpinner, this.gridConstraints);
      this.gridConstraints.gridx = 2;
      this.gridConstraints.gridy = 5;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.connectTimeoutUnitLabel, this.gridConstraints);
      this.gridConstraints.gridx = 0;
      this.gridConstraints.gridy = 6;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.readTimeoutLabel, this.gridConstraints);
      this.gridConstraints.gridx = 1;
      this.gridConstraints.gridy = 6;
      this.gridConstraints.weightx = 1.0;
      this.serverPanel.add(this.readTimeoutSpinner, this.gridConstraints);
      this.gridConstraints.gridx = 2;
      this.gridConstraints.gridy = 6;
      this.gridConstraints.weightx = 0.15;
      this.serverPanel.add(this.readTimeoutUnitLabel, this.gridConstraints);
      // The proxy box sits alone in column 0 of row 7 with full weight, so it is not aligned with
      // a value column.
      this.gridConstraints.gridx = 0;
      this.gridConstraints.gridy = 7;
      this.gridConstraints.weightx = 1.0;
      this.serverPanel.add(this.useProxyBox, this.gridConstraints);
      // Mirror controls are created whether or not they are shown, because getMainFillerHeight and
      // the other methods that read mirrorField expect it to exist. Only the grid placement below
      // depends on isMirrorVisible().
      this.buildMirrorLabel();
      this.buildMirrorField();
      // shown is a 0/1 flag passed down the chain. Each block consumes the flag that the previous
      // block set, then loads the owner flag for the next group.
      int shown = this.owner.isMirrorVisible() ? 1 : 0;
      if (state == 0) {
         if (shown != 0) {
            this.gridConstraints.gridx = 0;
            this.gridConstraints.gridy = 8;
            this.gridConstraints.weightx = 0.25;
            this.serverPanel.add(this.mirrorLabel, this.gridConstraints);
            this.gridConstraints.gridx = 1;
            this.gridConstraints.gridy = 8;
            this.gridConstraints.weightx = 1.0;
            this.serverPanel.add(this.mirrorField, this.gridConstraints);
            this.gridConstraints.gridx = 2;
            this.gridConstraints.gridy = 8;
            this.gridConstraints.weightx = 0.15;
            this.serverPanel.add(this.mirrorBrowseButton, this.gridConstraints);
         }

         // The mirror path controls are built regardless of visibility, for the same reason as the
         // mirror field: getMainFillerHeight reads mirrorPathField.
         this.buildMirrorPathLabel();
         this.buildMirrorPathField();
         shown = this.owner.isMirrorPathVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (shown != 0) {
            this.gridConstraints.gridx = 0;
            this.gridConstraints.gridy = 9;
            this.gridConstraints.weightx = 0.15;
            this.serverPanel.add(this.mirrorPathLabel, this.gridConstraints);
            this.gridConstraints.gridx = 1;
            this.gridConstraints.gridy = 9;
            this.gridConstraints.weightx = 1.0;
            this.serverPanel.add(this.mirrorPathField, this.gridConstraints);
         }

         // The tunnel controls are created unconditionally, because getMainFillerHeight reads
         // tunnelHostField.isVisible().
         this.buildTunnelComponents();
         shown = this.owner.isTunnelVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (shown != 0) {
            this.gridConstraints.gridx = 0;
            this.gridConstraints.gridy = 10;
            this.gridConstraints.weightx = 0.15;
            this.serverPanel.add(this.tunnelBox, this.gridConstraints);
            this.gridConstraints.gridx = 1;
            this.gridConstraints.gridy = 10;
            this.gridConstraints.weightx = 1.0;
            this.serverPanel.add(this.tunnelHostField, this.gridConstraints);
            this.gridConstraints.gridx = 2;
            this.gridConstraints.gridy = 10;
            this.gridConstraints.weightx = 0.15;
            this.serverPanel.add(this.tunnelBrowseButton, this.gridConstraints);
         }

         // Both groups are built even when hidden. updateConnectionType, clearUserSettings and
         // setUserSettingsEnabled touch retryBox, strictBox, localRootField and the other user
         // controls, and updateConnectionType also touches transferModePanel.
         this.buildUserPanelComponents();
         this.buildTransferModeComponents();
         shown = this.owner.isUserPanelVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (shown != 0) {
            this.layoutUserPanel();
            mainPanel.add(this.userPanel);
            this.userPanel.setVisible(true);
         }

         shown = this.owner.isTransferModeVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (shown != 0) {
            this.layoutTransferModePanel();
            mainPanel.add(this.transferModePanel);
            this.transferModePanel.setVisible(true);
         }

         // The options checkboxes and optionsPanel always exist, because applyBorders and
         // updateConnectionType use optionsPanel. Only the grid layout and the add to mainPanel
         // depend on isOptionsVisible().
         this.buildOptionsComponents();
         shown = this.owner.isOptionsVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (shown != 0) {
            this.layoutOptionsPanel();
            mainPanel.add(this.optionsPanel);
            this.optionsPanel.setVisible(true);
         }

         // keyPanel is always built, because applyBorders sets its border and updateConnectionType
         // toggles it. It joins mainPanel only when the owner reports the key feature enabled.
         this.buildKeyPanel();
         shown = this.owner.isKeyEnabled() ? 1 : 0;
      }

      if (state == 0) {
         if (shown != 0) {
            mainPanel.add(this.keyPanel);
         }

         // The schedule group is added unconditionally; updateConnectionType later shows it only
         // for the aftp type.
         this.buildSchedulePanel();
         mainPanel.add(this.schedulePanel);
         shown = this.owner.isAdvancedVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (shown != 0) {
            // verboseBox exists only when this branch runs; showProfile and saveSelectedEntry
            // touch it only under the same isAdvancedVisible() check.
            this.buildAdvancedPanel();
            mainPanel.add(this.advancedPanel);
            this.advancedPanel.setVisible(true);
         }

         shown = this.owner.isConnectionVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (shown != 0) {
            // protocolCombo and the connection text fields are created only here. createListeners,
            // setConnectionFieldsEnabled, updateDirectoryVisibility and saveSelectedEntry each
            // check isConnectionVisible() before using them.
            this.buildConnectionPanel();
            mainPanel.add(this.connectionPanel);
         }

         // Runs after every control exists. In particular, the ProxyTypeListener it adds needs
         // protocolCombo when the connection group is visible.
         this.createListeners();
         this.tabbedPane = new JTabbedPane();
         this.tabbedPane.setForeground(this.owner.getForegroundColor());
         this.tabbedPane.setBackground(this.owner.getBackgroundColor());
         this.mainTab = new JPanel();
         this.mainTab.setBackground(this.owner.getBackgroundColor());
         this.mainTab.setBorder(BorderFactory.createEmptyBorder(3, 1, 1, 1));
         this.mainTab.setLayout(new BoxLayout(this.mainTab, BoxLayout.Y_AXIS));
         // Reserves 40 pixels of panelHeight for the tab strip; the details tab uses the same
         // size.
         this.mainTab.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight - 40));
         // The server grid gets a fixed height of 310. The filler added below pads the tab to its
         // full height.
         this.serverPanel.setPreferredSize(new Dimension(this.mainTab.getPreferredSize().width, 310));
         this.mainTab.add(this.serverPanel);
         this.hiddenPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
         this.hiddenPanel.setBackground(this.owner.getBackgroundColor());
         // Checking this box makes setPassphraseEnabled disable and empty the passphrase, and
         // saveSelectedEntry then stores an empty remote root.
         this.hiddenBox = new JCheckBox(this.owner.localize(strings[91]));
         this.hiddenBox.addItemListener(this.formListener);
         this.hiddenBox.setBackground(this.owner.getBackgroundColor());
         this.hiddenBox.addActionListener(new ListenerHelper(this));
         this.hiddenPanel.add(this.hiddenBox);
         this.mainTab.add(this.hiddenPanel);
         // The hidden-option row is still added to mainTab, and getMainFillerHeight counts it only
         // when visible.
         this.hiddenPanel.setVisible(this.owner.isHiddenOptionVisible());
         this.hiddenBox.setSelected(this.owner.isHiddenSelected());
         // Runs after hiddenBox gets its initial selection, because setPassphraseEnabled reads
         // hiddenBox: a selected box leaves the passphrase disabled and empty.
         this.setPassphraseEnabled(true);
         // Pads the main tab to panelHeight with what getMainFillerHeight leaves over.
         // itemStateChanged rebuilds the same three children when the connection type changes.
         this.mainTab.add(Box.createRigidArea(new Dimension(this.panelWidth, this.getMainFillerHeight())));
         // Resetting to 0 makes tabIndex start at the first tab.
         shown = 0;
      }

      // Counts tabs actually added, so setTabComponentAt gets the right position even when middle
      // tabs are skipped. For example, with details hidden and options shown, the main tab is 0,
      // options 1 and credentials 2.
      int tabIndex = shown;
      // The tab title is null; a fixed-size, centered JLabel set as the tab component supplies the
      // visible text and colour instead.
      this.tabbedPane.addTab(null, this.mainTab);
      JLabel tabLabel = new JLabel(this.owner.localize(strings[88]));
      tabLabel.setForeground(this.owner.getForegroundColor());
      tabLabel.setPreferredSize(new Dimension(tabLabelWidth, tabLabelHeight));
      tabLabel.setHorizontalAlignment(JLabel.CENTER);
      this.tabbedPane.setTabComponentAt(tabIndex++, tabLabel);
      this.detailsTab = new JPanel();
      this.detailsTab.setBackground(this.owner.getBackgroundColor());
      this.detailsTab.setBorder(BorderFactory.createEmptyBorder(3, 1, 1, 1));
      this.detailsTab.setLayout(new BoxLayout(this.detailsTab, BoxLayout.Y_AXIS));
      this.detailsTab.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight - 40));
      this.detailsTab.add(mainPanel);
      // The details filler subtracts the heights of the groups that match the current profile's
      // protocol from panelHeight.
      this.detailsTab.add(Box.createRigidArea(new Dimension(this.panelWidth, this.getDetailsFillerHeight())));
      // From here on, the boolean tabShown carries each owner flag from one block to the next, as
      // shown did for the groups above.
      boolean tabShown = this.owner.isDetailsTabVisible();
      if (state == 0) {
         if (tabShown) {
            this.tabbedPane.addTab(null, this.detailsTab);
            JLabel detailsLabel = new JLabel(this.owner.localize(strings[86]));
            detailsLabel.setForeground(this.owner.getForegroundColor());
            detailsLabel.setPreferredSize(new Dimension(tabLabelWidth, tabLabelHeight));
            detailsLabel.setHorizontalAlignment(JLabel.CENTER);
            this.tabbedPane.setTabComponentAt(tabIndex++, detailsLabel);
         }

         tabShown = this.owner.isOptionsTabVisible();
      }

      if (state == 0) {
         if (tabShown) {
            // optionsTab stays null unless this branch runs. updateConnectionType checks for null,
            // and showProfile and saveSelectedEntry check isOptionsTabVisible() before using it.
            this.optionsTab = new OptionsPanel(this.owner, this.dialog, this.panelHeight);
            this.tabbedPane.addTab(null, this.optionsTab);
            this.optionsTabLabel = new JLabel(this.owner.localize(strings[89]));
            this.optionsTabLabel.setForeground(this.owner.getForegroundColor());
            this.optionsTabLabel.setPreferredSize(new Dimension(tabLabelWidth, tabLabelHeight));
            this.optionsTabLabel.setHorizontalAlignment(JLabel.CENTER);
            this.tabbedPane.setTabComponentAt(tabIndex++, this.optionsTabLabel);
         }

         // The credentials controls are always built, because showProfile sets autoConnectBox,
         // proxyHostField, labelField and the others without a visibility check.
         this.buildCredentialsPanel();
         this.credentialsTab = new JPanel();
         this.credentialsTab.setBackground(this.owner.getBackgroundColor());
         this.credentialsTab.setBorder(BorderFactory.createEmptyBorder(3, 1, 1, 1));
         this.credentialsTab.setLayout(new BoxLayout(this.credentialsTab, BoxLayout.Y_AXIS));
         // Called while the panel is still empty, so the preferred size is pinned to the empty
         // panel's size. getCredentialsFillerHeight subtracts that pinned height from panelHeight.
         this.credentialsTab.setPreferredSize(this.credentialsTab.getPreferredSize());
         this.credentialsTab.add(this.credentialsPanel);
         this.credentialsTab.add(Box.createRigidArea(new Dimension(this.panelWidth, this.getCredentialsFillerHeight())));
         tabShown = this.owner.isCredentialsTabVisible();
      }

      // Unlike the earlier tabs, this check is not nested under state 0, and the index is not
      // incremented because no tab follows.
      if (tabShown) {
         this.tabbedPane.addTab(null, this.credentialsTab);
         JLabel credentialsLabel = new JLabel(this.owner.localize(strings[90]));
         credentialsLabel.setForeground(this.owner.getForegroundColor());
         credentialsLabel.setPreferredSize(new Dimension(tabLabelWidth, tabLabelHeight));
         credentialsLabel.setHorizontalAlignment(JLabel.CENTER);
         this.tabbedPane.setTabComponentAt(tabIndex, credentialsLabel);
      }

      this.add(this.tabbedPane, strings[87]);
      // Selects the label whose token equals the saved connection type, which runs
      // updateConnectionType on a match. updateConnectionType then runs again on the next line, so
      // the layout is applied even when nothing matches.
      this.selectConnectionType(this.owner.getSettings().getConnectionType());
      this.updateConnectionType();
      // Must come last: it sets borders on optionsPanel, credentialsPanel, schedulePanel and
      // keyPanel, all of which are created earlier in this method.
      this.applyBorders();
   }

   /**
    * Returns panelHeight minus the credentials tab's pinned preferred height; for example, 400
    * minus 150 gives a 250-pixel filler.
    */
   private int getCredentialsFillerHeight() {
      return this.panelHeight - this.credentialsTab.getPreferredSize().height;
   }

   /**
    * Created in createListeners during construction; callers attach it to the site tree.
    */
   public TreeSelectionListener getTreeSelectionListener() {
      return this.treeSelectionListener;
   }

   /**
    * Created in createListeners alongside the tree selection listener.
    */
   public SiteSelectionListener getTreeListener() {
      return this.treeListener;
   }

   /**
    * Lays out an enable checkbox over a comment row (label, field, browse button) and a notes row
    * (label, password field). Each control's initial enabled state copies the previous one,
    * starting from enabledBox, so at build time all of them follow isKeyEnabled(). showProfile
    * resyncs them per site.
    */
   private void buildKeyPanel() {
      this.keyPanel = new JPanel();
      this.keyPanel.setBackground(this.owner.getBackgroundColor());
      GridBagLayout gbLayout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      this.keyPanel.setLayout(gbLayout);
      // Shared by enabledBox and the comment browse button. The action commands strings[102] and
      // strings[100] tell the two sources apart.
      CheckBoxListener checkListener = new CheckBoxListener(this, null);
      this.enabledBox = new JCheckBox(this.owner.localize(strings[101]));
      this.enabledBox.setForeground(this.owner.getForegroundColor());
      this.enabledBox.setForeground(this.owner.getForegroundColor());
      this.enabledBox.setBackground(this.owner.getBackgroundColor());
      this.enabledBox.setActionCommand(strings[102]);
      // The checkbox starts from the owner's global key flag; showProfile overwrites it with the
      // site's own value.
      this.enabledBox.setSelected(this.owner.isKeyEnabled());
      this.enabledBox.addActionListener(checkListener);
      constraints.insets = new Insets(1, 1, 1, 1);
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0.1;
      this.keyPanel.add(this.enabledBox, constraints);
      this.commentLabel = new JLabel(" " + this.owner.localize(strings[99]));
      this.commentLabel.setForeground(this.owner.getForegroundColor());
      // The comment row is disabled while the box is unchecked. CheckBoxListener receives the
      // box's actions, and the static accessors below expose these controls to code in the same
      // package.
      this.commentLabel.setEnabled(this.enabledBox.isSelected());
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.weightx = 0.1;
      this.keyPanel.add(this.commentLabel, constraints);
      this.commentFileChooser = new JFileChooser();
      this.commentFileChooser.setBackground(this.owner.getBackgroundColor());
      this.commentField = new JTextField();
      this.commentField.setEnabled(this.commentLabel.isEnabled());
      this.commentField.setText(this.owner.getCommentPath());
      this.commentField.getDocument().addDocumentListener(this.formListener);
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.weightx = 0.8;
      this.keyPanel.add(this.commentField, constraints);
      this.commentBrowseButton = new JButton(this.owner.localize(strings[98]));
      this.commentBrowseButton.setForeground(this.owner.getButtonForeground());
      this.commentBrowseButton.setBackground(this.owner.getButtonBackground());
      this.commentBrowseButton.setActionCommand(strings[100]);
      this.commentBrowseButton.setEnabled(this.commentField.isEnabled());
      this.commentBrowseButton.addActionListener(checkListener);
      constraints.gridx = 2;
      constraints.gridy = 1;
      constraints.weightx = 0.1;
      this.keyPanel.add(this.commentBrowseButton, constraints);
      this.notesLabel = new JLabel(" " + this.owner.localize(strings[97]));
      this.notesLabel.setForeground(this.owner.getForegroundColor());
      this.notesLabel.setEnabled(this.commentBrowseButton.isEnabled());
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.weightx = 0.1;
      this.keyPanel.add(this.notesLabel, constraints);
      this.notesField = new JPasswordField();
      this.notesField.getDocument().addDocumentListener(this.formListener);
      this.notesField.setEnabled(this.notesLabel.isEnabled());
      // panel is switched to keyPanel only when state is 0. The notes field then lands in keyPanel
      // at column 1, row 2 with weight 0.9.
      JPanel panel = this;
      if (AppContext2.state == 0) {
         if (((SettingsPanel) panel).owner.getNotes() != null) {
            this.notesField.setText(this.owner.getNotes());
         }

         constraints.gridx = 1;
         constraints.gridy = 2;
         constraints.weightx = 0.9;
         panel = this.keyPanel;
      }

      panel.add(this.notesField, constraints);
   }

   /**
    * Row 0 holds autoConnectBox, which decides the enabled state of the remote path, proxy host,
    * proxy user, label and SSL rows below it. Rows 2 and 4 also get browse buttons with file
    * choosers, handled by CredentialsListener through the action commands strings[80] and
    * strings[78].
    */
   private void buildCredentialsPanel() {
      int state = AppContext2.state;
      this.credentialsPanel = new JPanel();
      this.credentialsPanel.setBackground(this.owner.getBackgroundColor());
      GridBagLayout gbLayout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      this.credentialsPanel.setLayout(gbLayout);
      // One listener serves the auto-connect box and both browse buttons, telling them apart by
      // action command.
      CredentialsListener buttonListener = new CredentialsListener(this);
      this.autoConnectBox = new JCheckBox(this.owner.localize(strings[77]));
      this.autoConnectBox.addItemListener(this.formListener);
      this.autoConnectBox.setForeground(this.owner.getForegroundColor());
      this.autoConnectBox.setBackground(this.owner.getBackgroundColor());
      this.autoConnectBox.addActionListener(buttonListener);
      this.autoConnectBox.setActionCommand(strings[83]);
      this.autoConnectBox.setSelected(this.owner.isAutoConnect());
      constraints.insets = new Insets(1, 1, 1, 1);
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0.1;
      this.credentialsPanel.add(this.autoConnectBox, constraints);
      this.remotePathLabel = new JLabel(" " + this.owner.localize(strings[73]));
      this.remotePathLabel.setEnabled(this.autoConnectBox.isSelected());
      this.remotePathLabel.setForeground(this.owner.getForegroundColor());
      this.remotePathField = new JTextField();
      this.remotePathField.getDocument().addDocumentListener(this.formListener);
      this.remotePathField.setEnabled(this.remotePathLabel.isEnabled());
      // value is reused for each owner string in turn (remote path, proxy host, proxy user,
      // label). A field is filled only when its owner value is non-null, so a null leaves the
      // field empty.
      String value = this.owner.getRemotePath();
      if (state == 0) {
         if (value != null) {
            this.remotePathField.setText(this.owner.getRemotePath());
         }

         constraints.gridx = 0;
         constraints.gridy = 1;
         constraints.weightx = 0.1;
         this.credentialsPanel.add(this.remotePathLabel, constraints);
         constraints.gridx = 1;
         constraints.gridy = 1;
         constraints.weightx = 0.9;
         this.credentialsPanel.add(this.remotePathField, constraints);
         this.proxyHostLabel = new JLabel(" " + this.owner.localize(strings[74]));
         this.proxyHostLabel.setEnabled(this.autoConnectBox.isSelected());
         this.proxyHostLabel.setForeground(this.owner.getForegroundColor());
         constraints.gridx = 0;
         constraints.gridy = 2;
         constraints.weightx = 0.1;
         this.credentialsPanel.add(this.proxyHostLabel, constraints);
         this.proxyHostChooser = new JFileChooser();
         this.proxyHostChooser.setBackground(this.owner.getBackgroundColor());
         this.proxyHostBrowseButton = new JButton(this.owner.localize(strings[75]));
         this.proxyHostBrowseButton.setForeground(this.owner.getButtonForeground());
         this.proxyHostBrowseButton.setBackground(this.owner.getButtonBackground());
         this.proxyHostBrowseButton.setEnabled(this.proxyHostLabel.isEnabled());
         this.proxyHostBrowseButton.setActionCommand(strings[80]);
         this.proxyHostBrowseButton.addActionListener(buttonListener);
         this.proxyHostField = new JTextField();
         this.proxyHostField.getDocument().addDocumentListener(this.formListener);
         this.proxyHostField.setEnabled(this.proxyHostLabel.isEnabled());
         value = this.owner.getProxyHost();
      }

      if (state == 0) {
         if (value != null) {
            this.proxyHostField.setText(this.owner.getProxyHost());
         }

         this.proxyUserLabel = new JLabel(" " + this.owner.localize(strings[81]));
         this.proxyUserLabel.setEnabled(this.proxyHostLabel.isEnabled());
         this.proxyUserLabel.setForeground(this.owner.getForegroundColor());
         this.proxyUserField = new JPasswordField();
         this.proxyUserField.getDocument().addDocumentListener(this.formListener);
         this.proxyUserField.setEnabled(this.proxyHostLabel.isEnabled());
         constraints.gridx = 1;
         constraints.gridy = 2;
         constraints.weightx = 0.8;
         this.credentialsPanel.add(this.proxyHostField, constraints);
         constraints.gridx = 2;
         constraints.gridy = 2;
         constraints.weightx = 0.15;
         this.credentialsPanel.add(this.proxyHostBrowseButton, constraints);
         constraints.gridx = 0;
         constraints.gridy = 3;
         constraints.weightx = 0.1;
         this.credentialsPanel.add(this.proxyUserLabel, constraints);
         constraints.gridx = 1;
         constraints.gridy = 3;
         constraints.weightx = 0.8;
         this.credentialsPanel.add(this.proxyUserField, constraints);
         value = this.owner.getProxyUser();
      }

      if (state == 0) {
         if (value != null) {
            this.proxyUserField.setText(this.owner.getProxyUser());
         }

         constraints.gridx = 2;
         constraints.gridy = 3;
         constraints.weightx = 0.1;
         // A spacer as wide as the browse button keeps column 2 of row 3 as wide as it is on row
         // 2.
         this.credentialsPanel
               .add(Box.createRigidArea(new Dimension(this.proxyHostBrowseButton.getPreferredSize().width, 2)),
                     constraints);
         this.labelLabel = new JLabel(" " + this.owner.localize(strings[82]));
         this.labelLabel.setEnabled(this.autoConnectBox.isSelected());
         this.labelLabel.setForeground(this.owner.getForegroundColor());
         constraints.insets = new Insets(1, 1, 1, 1);
         constraints.gridx = 0;
         constraints.gridy = 4;
         constraints.weightx = 0.1;
         this.credentialsPanel.add(this.labelLabel, constraints);
         this.labelChooser = new JFileChooser();
         this.labelBrowseButton = new JButton(this.owner.localize(strings[79]));
         this.labelBrowseButton.setForeground(this.owner.getButtonForeground());
         this.labelBrowseButton.setBackground(this.owner.getButtonBackground());
         this.labelBrowseButton.setEnabled(this.labelLabel.isEnabled());
         this.labelBrowseButton.setActionCommand(strings[78]);
         this.labelBrowseButton.addActionListener(buttonListener);
         this.labelField = new JTextField();
         this.labelField.getDocument().addDocumentListener(this.formListener);
         this.labelField.setEnabled(this.labelLabel.isEnabled());
         value = this.owner.getLabel();
      }

      if (value != null) {
         this.labelField.setText(this.owner.getLabel());
      }

      constraints.gridx = 1;
      constraints.gridy = 4;
      constraints.weightx = 0.8;
      this.credentialsPanel.add(this.labelField, constraints);
      constraints.gridx = 2;
      constraints.gridy = 4;
      constraints.weightx = 0.1;
      this.credentialsPanel.add(this.labelBrowseButton, constraints);
      // SSL is editable only while auto-connect is checked. Its owner default is loaded only when
      // the box is enabled, so with auto-connect off it starts unchecked.
      this.sslEnabledBox = new JCheckBox(this.owner.localize(strings[76]));
      this.sslEnabledBox.addItemListener(this.formListener);
      this.sslEnabledBox.setBackground(this.owner.getBackgroundColor());
      this.sslEnabledBox.setEnabled(this.autoConnectBox.isSelected());
      this.sslEnabledBox.setForeground(this.owner.getForegroundColor());
      // The SSL box goes into row 5, column 0; a spacer as wide as the proxy user field plus the
      // browse button follows it.
      if (state == 0) {
         if (this.sslEnabledBox.isEnabled()) {
            this.sslEnabledBox.setSelected(this.owner.isSslEnabled());
         }

         constraints.gridx = 0;
         constraints.gridy = 5;
         constraints.weightx = 0.1;
         this.credentialsPanel.add(this.sslEnabledBox, constraints);
         constraints.gridx = 1;
         constraints.gridy = 5;
         // gridwidth 2 was meant to span the spacer over columns 1 and 2 of row 5, but the add
         // below passes no constraints.
         constraints.gridwidth = 2;
         this.credentialsPanel.add(Box.createRigidArea(new Dimension(
               this.proxyUserField.getPreferredSize().width + this.proxyHostBrowseButton.getPreferredSize().width, 10)));
      }
   }

   /**
    * Handles the two controls registered with this panel. A checked passiveModeBox overwrites the
    * remote dir and passphrase fields with fixed texts. Any combo event rebuilds the main tab for
    * the new connection type. A JComboBox fires a DESELECTED and a SELECTED event for one change,
    * so the rebuild runs twice per switch.
    */
   public void itemStateChanged(ItemEvent event) {
      int state = AppContext2.state;
      Object source = event.getSource();
      boolean matches = source instanceof JCheckBox;
      if (state == 0) {
         if (matches) {
            // Other checkboxes return here, and unchecking passiveModeBox changes nothing; only
            // checking it fills the two fields.
            if (source != this.passiveModeBox) {
               return;
            }

            if (!this.passiveModeBox.isSelected()) {
               return;
            }

            // strings[27] is the same text that buildPassiveModeBox compares the saved remote dir
            // with when it preselects the box, so the two stay consistent.
            this.remoteDirField.setText(strings[27]);
            this.passphraseField.setText(strings[51]);
            return;
         }

         matches = source instanceof JComboBox;
      }

      // The flag now reflects the JComboBox test. On a nonzero state it still holds the checkbox
      // test.
      if (matches) {
         this.updateConnectionType();
         this.updateUserPanelVisibility();
         // The filler height depends on which server rows updateConnectionType just showed or hid,
         // so the old filler is dropped and a new one is sized with getMainFillerHeight.
         this.mainTab.removeAll();
         this.mainTab.add(this.serverPanel);
         this.mainTab.add(this.hiddenPanel);
         this.mainTab.add(Box.createRigidArea(new Dimension(this.mainTab.getPreferredSize().width, this.getMainFillerHeight())));
      }
   }

   /**
    * Returns panelHeight minus the heights of the groups that apply to the current profile's
    * protocol. The connection panel counts when visible, the user panel only for sftp, the
    * transfer mode panel only for ftp, ftps and ftps-implicit, and the advanced panel when the
    * protocol contains strings[30]. For example, 400 minus 120 and 100 for an sftp profile gives
    * 180.
    */
   private int getDetailsFillerHeight() {
      int state = AppContext2.state;
      int height = 0;
      // Reads the owner's current profile, not connectionTypeCombo, so the filler reflects the
      // protocol at build time.
      String protocol = this.owner.getCurrentProfile().getProtocol();
      int flag = this.owner.isConnectionVisible() ? 1 : 0;
      if (state == 0) {
         if (flag != 0) {
            height += this.connectionPanel.getPreferredSize().height;
         }

         flag = this.owner.isUserPanelVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (flag != 0) {
            // The user panel counts only when the owner flag is set and the protocol is exactly
            // sftp.
            flag = protocol.equals("sftp") ? 1 : 0;
            if (flag != 0) {
               height += this.userPanel.getPreferredSize().height;
            }

            flag = this.owner.isTransferModeVisible() ? 1 : 0;
         } else {
            flag = this.owner.isTransferModeVisible() ? 1 : 0;
         }
      }

      if (state == 0) {
         if (flag != 0) {
            if (protocol.equals("ftp") || protocol.equals("ftps") || protocol.equals("ftps-implicit")) {
               height += this.transferModePanel.getPreferredSize().height;
            }
         }

         flag = this.owner.isAdvancedVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (flag != 0) {
            // A substring match, so any protocol token containing strings[30] adds the advanced
            // panel's height.
            if (protocol.contains(strings[30])) {
               height += this.advancedPanel.getPreferredSize().height;
            }
         }

         // The flag variable now carries the result. The filler can come out negative when the
         // groups are taller than panelHeight.
         flag = this.panelHeight - height;
      }

      return flag;
   }

   /**
    * Sums the preferred height of one representative component per server row, plus hiddenPanel,
    * counting only components whose own visible flag is set, and returns panelHeight minus that
    * sum. For example, three 22-pixel rows and a 30-pixel hidden panel give 400 minus 96, which is
    * 304.
    */
   private int getMainFillerHeight() {
      int state = AppContext2.state;
      int height = 0;
      int visible = this.hostField.isVisible() ? 1 : 0;
      if (state == 0) {
         if (visible != 0) {
            height += this.hostField.getPreferredSize().height;
         }

         visible = this.remoteDirField.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.remoteDirField.getPreferredSize().height;
         }

         visible = this.passphraseField.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.passphraseField.getPreferredSize().height;
         }

         visible = this.connectionTypeCombo.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.connectionTypeCombo.getPreferredSize().height;
         }

         visible = this.securityModeCombo.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.securityModeCombo.getPreferredSize().height;
         }

         visible = this.connectTimeoutSpinner.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.connectTimeoutSpinner.getPreferredSize().height;
         }

         visible = this.readTimeoutSpinner.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.readTimeoutSpinner.getPreferredSize().height;
         }

         visible = this.useProxyBox.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.useProxyBox.getPreferredSize().height;
         }

         visible = this.mirrorField.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.mirrorField.getPreferredSize().height;
         }

         visible = this.mirrorPathField.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.mirrorPathField.getPreferredSize().height;
         }

         visible = this.tunnelHostField.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.tunnelHostField.getPreferredSize().height;
         }

         visible = this.hiddenPanel.isVisible() ? 1 : 0;
      }

      if (state == 0) {
         if (visible != 0) {
            height += this.hiddenPanel.getPreferredSize().height;
         }

         // The result reuses the visible variable; rows hidden by updateConnectionType no longer
         // reduce the filler.
         visible = this.panelHeight - height;
      }

      return visible;
   }

   /**
    * Creates the local root and charset inputs and the retry, strict and resume boxes, all
    * reporting edits to the popup menu. They start cleared and disabled; updateConnectionType and
    * showUserSettings enable them for sftp.
    */
   private void buildUserPanelComponents() {
      DialogPopupMenu tracker = this.dialog.getPopupMenu();
      this.localRootField = new JTextField();
      this.localRootField.getDocument().addDocumentListener(tracker);
      this.charsetField = new JPasswordField();
      this.charsetField.getDocument().addDocumentListener(tracker);
      this.localRootLabel = new JLabel(this.owner.localize(strings[71]));
      this.localRootLabel.setForeground(this.owner.getForegroundColor());
      this.charsetLabel = new JLabel(this.owner.localize(strings[72]));
      this.charsetLabel.setForeground(this.owner.getForegroundColor());
      this.localRootBrowseButton = new JButton(this.owner.localize(strings[67]));
      this.localRootBrowseButton.setForeground(this.owner.getButtonForeground());
      this.localRootBrowseButton.setBackground(this.owner.getButtonBackground());
      this.localRootBrowseButton.addActionListener(new BrowseHelper(this));
      StrictListener strictListener = new StrictListener(this, null);
      this.retryBox = new JCheckBox(this.owner.localize(strings[70]));
      this.retryBox.addItemListener(tracker);
      this.retryBox.setBackground(this.owner.getBackgroundColor());
      this.retryBox.setForeground(this.owner.getForegroundColor());
      this.strictBox = new JCheckBox(this.owner.localize(strings[69]));
      this.strictBox.addItemListener(tracker);
      this.strictBox.setBackground(this.owner.getBackgroundColor());
      this.strictBox.setForeground(this.owner.getForegroundColor());
      this.resumeBox = new JCheckBox(this.owner.localize(strings[68]));
      this.resumeBox.addItemListener(tracker);
      this.resumeBox.setBackground(this.owner.getBackgroundColor());
      this.resumeBox.setForeground(this.owner.getForegroundColor());
      this.strictBox.addActionListener(strictListener);
      // Fixed 180-by-22 sizes keep both input rows the same width inside their FlowLayout rows.
      this.localRootField.setPreferredSize(new Dimension(180, 22));
      this.charsetField.setPreferredSize(new Dimension(180, 22));
      // Giving the charset label the local root label's width lines up the two input fields in
      // their separate rows.
      this.charsetLabel.setPreferredSize(new Dimension(this.localRootLabel.getPreferredSize().width, this.charsetLabel.getPreferredSize().height));
      // Runs before the controls are laid out. Both calls need retryBox, strictBox,
      // localRootField, localRootBrowseButton and charsetField to exist, which they do at this
      // point.
      this.clearUserSettings();
      this.setUserSettingsEnabled(false);
   }

   /**
    * Toggles only the three controls that depend on strictBox; retryBox and strictBox keep their
    * state. Package code reaches it through setUserFields.
    */
   private void setLocalRootEnabled(boolean enabled) {
      this.localRootBrowseButton.setEnabled(enabled);
      this.localRootField.setEnabled(enabled);
      this.charsetField.setEnabled(enabled);
   }

   /**
    * The item texts strings[53], strings[54] and strings[52] double as stored values.
    * saveSelectedEntry stores the selected text in the profile's password field and maps it to
    * binary, ignore-case and UTF-8 flags; showProfile reselects it by the same text.
    */
   private void buildTransferModeComponents() {
      this.transferModeCombo = new JComboBox(new String[]{strings[53], strings[54], strings[52]});
      this.transferModeCombo.addItemListener(this.formListener);
      this.transferModeLabel = new JLabel(this.owner.localize(strings[103]));
      this.transferModeLabel.setForeground(this.owner.getForegroundColor());
      this.transferModeLabel.setBackground(this.owner.getBackgroundColor());
   }

   /**
    * The checkboxes are created here but placed only by layoutOptionsPanel when the options group
    * is visible.
    */
   private void buildOptionsComponents() {
      this.optionsPanel = new JPanel();
      this.optionsPanel.setBackground(this.owner.getBackgroundColor());
      this.asciiBox = new JCheckBox(this.owner.localize(strings[85]));
      this.asciiBox.addItemListener(this.formListener);
      this.asciiBox.setBackground(this.owner.getBackgroundColor());
      this.asciiBox.setForeground(this.owner.getForegroundColor());
      this.compressedBox = new JCheckBox(this.owner.localize(strings[84]));
      this.compressedBox.addItemListener(this.formListener);
      this.compressedBox.setBackground(this.owner.getBackgroundColor());
      this.compressedBox.setForeground(this.owner.getForegroundColor());
   }

   /**
    * The label takes 14 percent and the combo 86 percent of spare width in one row.
    */
   private void layoutTransferModePanel() {
      this.transferModePanel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 0.14;
      constraints.gridx = 0;
      constraints.gridy = 0;
      this.transferModePanel.add(this.transferModeLabel, constraints);
      constraints.weightx = 0.86;
      constraints.gridx = 1;
      constraints.gridy = 0;
      this.transferModePanel.add(this.transferModeCombo, constraints);
   }

   /**
    * Stacks the two option boxes in column 0, one row each.
    */
   private void layoutOptionsPanel() {
      this.optionsPanel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0;
      constraints.gridx = 0;
      constraints.gridy = 0;
      this.optionsPanel.add(this.asciiBox, constraints);
      constraints.weightx = 1.0;
      constraints.gridx = 0;
      constraints.gridy = 1;
      this.optionsPanel.add(this.compressedBox, constraints);
   }

   /**
    * The verbose checkbox is the only control in this group. saveSelectedEntry reads it only under
    * isAdvancedVisible().
    */
   private void buildAdvancedPanel() {
      this.advancedPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      this.advancedPanel.setBackground(this.owner.getBackgroundColor());
      this.verboseBox = new JCheckBox(this.owner.localize(strings[46]));
      this.verboseBox.addItemListener(this.formListener);
      this.verboseBox.setBackground(this.owner.getBackgroundColor());
      this.advancedPanel.add(this.verboseBox);
   }

   /**
    * Row 0 puts the retry and resume boxes side by side. Row 1 holds the strict box across both
    * columns. Rows 2 and 3 hold FlowLayout sub-panels for the local root row (label, field,
    * browse) and the charset row.
    */
   private void layoutUserPanel() {
      this.userPanel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 0.5;
      constraints.gridx = 0;
      constraints.gridy = 0;
      this.userPanel.add(this.retryBox, constraints);
      constraints.weightx = 0.5;
      constraints.gridx = 1;
      constraints.gridy = 0;
      this.userPanel.add(this.resumeBox, constraints);
      constraints.weightx = 1.0;
      constraints.gridx = 0;
      constraints.gridy = 1;
      // gridwidth 2 is never reset, so rows 2 and 3 also span both columns.
      constraints.gridwidth = 2;
      this.userPanel.add(this.strictBox, constraints);
      JPanel rootRow = new JPanel();
      rootRow.setBackground(this.owner.getBackgroundColor());
      rootRow.setLayout(new FlowLayout(FlowLayout.LEFT));
      rootRow.setOpaque(true);
      rootRow.add(this.localRootLabel);
      rootRow.add(this.localRootField);
      rootRow.add(this.localRootBrowseButton);
      constraints.weightx = 1.0;
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.gridwidth = 2;
      this.userPanel.add(rootRow, constraints);
      JPanel charsetRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
      charsetRow.setBackground(this.owner.getBackgroundColor());
      charsetRow.setOpaque(true);
      charsetRow.add(this.charsetLabel);
      charsetRow.add(this.charsetField);
      constraints.weightx = 1.0;
      constraints.gridx = 0;
      constraints.gridy = 3;
      this.userPanel.add(charsetRow, constraints);
   }

   /**
    * Row 1 holds portLabel, initialDirField and timeoutField. Rows 2 to 5 hold the protocol combo
    * and the username, password and directory fields. Initial texts come from settings.
    * updateProtocolFields at the end sets enabled states and texts for the preselected protocol,
    * so it needs every field created above it.
    */
   private void buildConnectionPanel() {
      this.connectionPanel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 0.12;
      constraints.gridx = 0;
      constraints.gridy = 1;
      this.portLabel = new JLabel(this.owner.localize(strings[38]));
      this.portLabel.setForeground(this.owner.getForegroundColor());
      this.connectionPanel.add(this.portLabel, constraints);
      constraints.weightx = 0.53;
      constraints.gridx = 1;
      constraints.gridy = 1;
      // Enabled only when settings allow the protocol to be edited. updateProtocolFields overrides
      // this right away based on the protocol selection.
      this.initialDirField = new ClipboardTextField(this.settings.getInitialDir(), this.owner);
      this.initialDirField.setEnabled(this.settings.isProtocolEditable());
      this.connectionPanel.add(this.initialDirField, constraints);
      constraints.weightx = 0.35;
      constraints.gridx = 2;
      constraints.gridy = 1;
      this.timeoutField = new JTextField(this.settings.getTimeout() + "", 4);
      this.timeoutField.getDocument().addDocumentListener(this.formListener);
      this.timeoutField.setEnabled(this.settings.isProtocolEditable());
      this.connectionPanel.add(this.timeoutField, constraints);
      this.hostLabel = new JLabel(this.owner.localize(strings[33]));
      this.hostLabel.setForeground(this.owner.getForegroundColor());
      constraints.weightx = 0.15;
      constraints.gridx = 0;
      constraints.gridy = 2;
      this.connectionPanel.add(this.hostLabel, constraints);
      // strings[39] is the choice that updateProtocolFields, showConnectionSettings and
      // saveSelectedEntry treat as no connection settings: it disables and clears the fields and
      // marks the entry not connected.
      String[] protocols = {strings[39], strings[37], strings[35]};
      this.protocolCombo = new JComboBox(protocols);
      this.protocolCombo.addItemListener(this.formListener);
      String protocol = this.settings.getProtocol();
      if (AppContext2.state == 0) {
         // A null or empty saved protocol keeps the combo's first item.
         if (protocol != null && !protocol.equals("")) {
            this.protocolCombo.setSelectedItem(protocol);
         }

         constraints.weightx = 0.85;
         constraints.gridx = 1;
         constraints.gridy = 2;
         this.connectionPanel.add(this.protocolCombo, constraints);
         this.userLabel = new JLabel(this.owner.localize(strings[34]));
         this.userLabel.setForeground(this.owner.getForegroundColor());
         constraints.weightx = 0.15;
         constraints.gridx = 0;
         constraints.gridy = 3;
         this.connectionPanel.add(this.userLabel, constraints);
         this.usernameField = new ClipboardTextField("", this.owner);
         constraints.weightx = 0.85;
         constraints.gridx = 1;
         constraints.gridy = 3;
         this.connectionPanel.add(this.usernameField, constraints);
         this.passwordLabel = new JLabel(this.owner.localize(strings[36]));
         this.passwordLabel.setForeground(this.owner.getForegroundColor());
         constraints.weightx = 0.15;
         constraints.gridx = 0;
         constraints.gridy = 4;
         this.connectionPanel.add(this.passwordLabel, constraints);
         this.passwordField = new PasswordHelper("", this.owner);
         constraints.weightx = 0.85;
         constraints.gridx = 1;
         constraints.gridy = 4;
         this.connectionPanel.add(this.passwordField, constraints);
         this.directoryLabel = new JLabel(this.owner.localize(strings[32]));
         this.directoryLabel.setForeground(this.owner.getForegroundColor());
         constraints.weightx = 0.15;
         constraints.gridx = 0;
         constraints.gridy = 5;
         this.connectionPanel.add(this.directoryLabel, constraints);
         this.directoryField = new JTextField();
         this.directoryField.getDocument().addDocumentListener(this.formListener);
         constraints.weightx = 0.85;
         constraints.gridx = 1;
         constraints.gridy = 5;
         this.connectionPanel.add(this.directoryField, constraints);
         // Must run after every field exists, because it enables, disables, clears or fills all
         // five.
         this.updateProtocolFields();
      }
   }

   /**
    * Shows the directory label and field only when the connection-type selection equals the http
    * label (strings[18] plus "http") or the https label (strings[12] plus "https"), and hides them
    * otherwise. It returns early when the connection group is hidden, because the directory
    * controls were never created then.
    */
   private void updateDirectoryVisibility() {
      int state = AppContext2.state;
      boolean flag = this.owner.isConnectionVisible();
      if (state == 0) {
         if (!flag) {
            return;
         }

         // Exact label comparison, so it must match the label built in getProtocolEntries.
         flag = this.connectionTypeCombo.getSelectedItem().equals(strings[18] + "http");
      }

      if (!flag) {
         if (state != 0) {
            this.directoryField.setVisible(false);
            return;
         }

         // Reached only when the selection is not the http label; anything other than the https
         // label hides the row.
         if (!this.connectionTypeCombo.getSelectedItem().equals(strings[12] + "https")) {
            this.directoryLabel.setVisible(false);
            this.directoryField.setVisible(false);
            return;
         }
      }

      this.directoryLabel.setVisible(true);
      this.directoryField.setVisible(true);
      if (state == 0) {
         return;
      }

      this.directoryLabel.setVisible(false);
      this.directoryField.setVisible(false);
   }

   /**
    * Creates both tree listeners unconditionally. The protocol combo listener is added only when
    * the connection group exists, because protocolCombo is null otherwise.
    */
   private void createListeners() {
      this.treeSelectionListener = new TreeSelectionHandler(this);
      this.treeListener = new TreeListenerImpl(this);
      if (AppContext2.state == 0) {
         if (!this.owner.isConnectionVisible()) {
            return;
         }
      }

      // A second item listener on protocolCombo, besides formListener; both fire on each selection
      // change.
      this.protocolCombo.addItemListener(new ProxyTypeListener(this));
   }

   /**
    * The tunnel checkbox's initial state also sets whether the host field and browse button start
    * enabled. TunnelListener on the box and TunnelBrowseListener on the button handle changes.
    */
   private void buildTunnelComponents() {
      this.tunnelBox = new JCheckBox(this.owner.localize(strings[96]), this.owner.isTunnelSelected());
      this.tunnelBox.addItemListener(this.formListener);
      this.tunnelBox.setBackground(this.owner.getBackgroundColor());
      this.tunnelBox.setForeground(this.owner.getForegroundColor());
      this.tunnelBox.addActionListener(new TunnelListener(this));
      this.tunnelHostField = new JTextField();
      this.tunnelHostField.getDocument().addDocumentListener(this.formListener);
      this.tunnelBrowseButton = new JButton(this.owner.localize(strings[67]));
      this.tunnelBrowseButton.setForeground(this.owner.getButtonForeground());
      this.tunnelBrowseButton.setBackground(this.owner.getButtonBackground());
      this.tunnelHostField.setEnabled(this.owner.isTunnelSelected());
      this.tunnelBrowseButton.setEnabled(this.owner.isTunnelSelected());
      // Reads the owner's current profile; showProfile later replaces the text for each selected
      // site.
      this.tunnelHostField.setText(this.owner.getCurrentProfile().getTunnelHost());
      this.tunnelBrowseButton.addActionListener(new TunnelBrowseListener(this));
   }

   private void buildMirrorPathLabel() {
      this.mirrorPathLabel = new JLabel(this.owner.localize(strings[57]));
      this.mirrorPathLabel.setForeground(this.owner.getForegroundColor());
   }

   /**
    * The initial text comes from settings. Edits are tracked by the popup menu and saved only when
    * isMirrorPathVisible() holds.
    */
   private void buildMirrorPathField() {
      this.mirrorPathField = new JTextField(this.settings.getMirrorPath());
      this.mirrorPathField.getDocument().addDocumentListener(this.formListener);
   }

   private void buildMirrorLabel() {
      this.mirrorLabel = new JLabel(this.owner.localize(strings[104]));
      this.mirrorLabel.setForeground(this.owner.getForegroundColor());
   }

   /**
    * The browse button's MirrorBrowseListener receives this panel and can reach mirrorField
    * through getMirrorField.
    */
   private void buildMirrorField() {
      this.mirrorField = new JTextField(this.settings.getMirror());
      this.mirrorField.getDocument().addDocumentListener(this.formListener);
      this.mirrorBrowseButton = new JButton(this.owner.localize(strings[50]));
      this.mirrorBrowseButton.setForeground(this.owner.getButtonForeground());
      this.mirrorBrowseButton.setBackground(this.owner.getButtonBackground());
      this.mirrorBrowseButton.addActionListener(new MirrorBrowseListener(this));
   }

   private void buildPassphraseLabel() {
      this.passphraseLabel = new JLabel(this.owner.localize(strings[26]));
      this.passphraseLabel.setForeground(this.owner.getForegroundColor());
      this.passphraseLabel.setVisible(this.owner.isPassphraseVisible());
   }

   /**
    * PasswordHelper starts with the saved passphrase and masks input with '*'. Visibility follows
    * the owner flag, while setPassphraseEnabled later decides whether it is editable.
    */
   private void buildPassphraseField() {
      this.passphraseField = new PasswordHelper(this.settings.getPassphrase(), this.owner);
      this.passphraseField.getDocument().addDocumentListener(this.formListener);
      this.passphraseField.setEchoChar('*');
      this.passphraseField.setVisible(this.owner.isPassphraseVisible());
   }

   /**
    * Starts checked from settings.isSecure() and uses the same 10-point plain font as the passive
    * mode box, so the two right-hand cells match.
    */
   private void buildSecureBox() {
      this.secureBox = new JCheckBox(this.owner.localize(strings[47]), this.settings.isSecure());
      this.secureBox.addItemListener(this.formListener);
      this.secureBox.setBackground(this.owner.getBackgroundColor());
      this.secureBox.setForeground(this.owner.getForegroundColor());
      this.secureBox.setFont(new Font(strings[28], Font.PLAIN, 10));
      this.secureBox.setEnabled(this.owner.isSecureEditable());
      this.secureBox.setVisible(this.owner.isSecureVisible());
   }

   private void buildRemoteDirLabel() {
      this.remoteDirLabel = new JLabel(this.owner.localize(strings[31]));
      this.remoteDirLabel.setForeground(this.owner.getForegroundColor());
      this.remoteDirLabel.setVisible(this.owner.isRemoteDirVisible());
   }

   /**
    * Appends the settings' suffix to the remote dir when the suffix is not empty.
    * PlaceholderFocusListener receives focus changes.
    */
   private void buildRemoteDirField() {
      this.remoteDirField = new ClipboardTextField(
            this.settings.getRemoteDir() + (this.settings.getRemoteDirSuffix().equals("") ? "" : "" + this.settings.getRemoteDirSuffix()), this.owner);
      this.remoteDirField.setVisible(this.owner.isRemoteDirVisible());
      this.remoteDirField.addFocusListener(new PlaceholderFocusListener(this));
   }

   /**
    * Starts checked when the saved remote dir equals strings[27], ignoring case. Its editability
    * and visibility come from owner flags.
    */
   private void buildPassiveModeBox() {
      int state = AppContext2.state;
      this.passiveModeBox = new JCheckBox(this.owner.localize(strings[29]));
      this.passiveModeBox.addItemListener(this.formListener);
      this.passiveModeBox.setBackground(this.owner.getBackgroundColor());
      this.passiveModeBox.setForeground(this.owner.getForegroundColor());
      this.passiveModeBox.setFont(new Font(strings[28], Font.PLAIN, 10));
      if (state == 0) {
         if (this.settings.getRemoteDir() != null) {
            if (this.settings.getRemoteDir().equalsIgnoreCase(strings[27])) {
               this.passiveModeBox.setSelected(true);
            }
         }

         // Registered after the initial setSelected, so preselecting the box does not run
         // itemStateChanged and overwrite the loaded texts. formListener, added earlier, does see
         // that initial change.
         this.passiveModeBox.addItemListener(this);
         this.passiveModeBox.setEnabled(this.owner.isPassiveModeEditable());
      }

      this.passiveModeBox.setVisible(this.owner.isPassiveModeVisible());
   }

   /**
    * Editability follows isHostEditable(); no separate port flag is consulted, so host and port
    * lock together.
    */
   private void buildPortField() {
      this.portField = new JTextField(this.settings.getPort() + "", 4);
      this.portField.getDocument().addDocumentListener(this.formListener);
      this.portField.setEnabled(this.owner.isHostEditable());
      this.portField.setVisible(this.owner.isPortVisible());
   }

   private void buildHostNameLabel() {
      this.hostNameLabel = new JLabel(this.owner.localize(strings[56]));
      this.hostNameLabel.setForeground(this.owner.getForegroundColor());
      this.hostNameLabel.setVisible(this.owner.isHostVisible());
      this.hostNameLabel.setEnabled(this.owner.isHostEditable());
   }

   /**
    * ClipboardTextField starts with the saved host. Editability and visibility follow the owner's
    * host flags, and setFieldsEnabled later reapplies isHostEditable().
    */
   private void buildHostField() {
      this.hostField = new ClipboardTextField(this.settings.getHost(), this.owner);
      this.hostField.setEnabled(this.owner.isHostEditable());
      this.hostField.setVisible(this.owner.isHostVisible());
   }

   /**
    * Visibility comes from isTimeoutVisible(), the same flag as the timeout rows, so the security
    * mode row and the timeouts appear together.
    */
   private void buildSecurityModeLabel() {
      this.securityModeLabel = new JLabel(this.owner.localize(strings[45]));
      this.securityModeLabel.setForeground(this.owner.getForegroundColor());
      this.securityModeLabel.setVisible(this.owner.isTimeoutVisible());
   }

   /**
    * Builds the connect and read timeout rows (label, spinner, unit label) and the proxy checkbox.
    * All start hidden or shown by isTimeoutVisible(), and updateConnectionType shows them only for
    * aftp.
    */
   private void buildTimeoutComponents() {
      this.connectTimeoutLabel = new JLabel(this.owner.localize(strings[42]));
      this.connectTimeoutLabel.setForeground(this.owner.getForegroundColor());
      this.connectTimeoutLabel.setVisible(this.owner.isTimeoutVisible());
      // Spinner values are seconds, from 1 to 100000000 in steps of 10.
      this.connectTimeoutSpinner = new LongSpinner(1L, 100000000L, 10L);
      this.connectTimeoutSpinner.addChangeListener(this.formListener);
      this.connectTimeoutSpinner.setVisible(this.owner.isTimeoutVisible());
      // The owner stores milliseconds and the spinner shows seconds, so 30000 becomes 30;
      // saveSelectedEntry multiplies by 1000 again. Integer division drops remainders, so 1500
      // shows as 1.
      this.connectTimeoutSpinner.setLongValue(this.owner.getConnectTimeout() / 1000L);
      this.connectTimeoutUnitLabel = new JLabel(this.owner.localize(strings[43]));
      this.connectTimeoutUnitLabel.setForeground(this.owner.getForegroundColor());
      this.connectTimeoutUnitLabel.setVisible(this.owner.isTimeoutVisible());
      this.readTimeoutLabel = new JLabel(this.owner.localize(strings[41]));
      this.readTimeoutLabel.setForeground(this.owner.getForegroundColor());
      this.readTimeoutLabel.setVisible(this.owner.isTimeoutVisible());
      this.readTimeoutSpinner = new LongSpinner(1L, 100000000L, 10L);
      this.readTimeoutSpinner.addChangeListener(this.formListener);
      this.readTimeoutSpinner.setVisible(this.owner.isTimeoutVisible());
      this.readTimeoutSpinner.setLongValue(this.owner.getReadTimeout() / 1000L);
      this.readTimeoutUnitLabel = new JLabel(this.owner.localize(strings[40]));
      this.readTimeoutUnitLabel.setForeground(this.owner.getForegroundColor());
      this.readTimeoutUnitLabel.setVisible(this.owner.isTimeoutVisible());
      this.useProxyBox = new JCheckBox(this.owner.localize(strings[44]));
      this.useProxyBox.addItemListener(this.formListener);
      this.useProxyBox.setBackground(this.owner.getBackgroundColor());
      this.useProxyBox.setForeground(this.owner.getForegroundColor());
      this.useProxyBox.setVisible(this.owner.isTimeoutVisible());
      this.useProxyBox.setSelected(this.owner.isUseProxy());
   }

   /**
    * Row 0 holds the trust-all box in a FlowLayout sub-panel spanning three columns. Row 1 holds
    * the SSH key label and field. Row 2 holds the interval label, spinner and unit label.
    * updateConnectionType shows the group only for aftp.
    */
   private void buildSchedulePanel() {
      this.schedulePanel = new JPanel();
      this.schedulePanel.setBackground(this.owner.getBackgroundColor());
      this.schedulePanel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      this.trustAllBox = new JCheckBox(this.owner.localize(strings[94]));
      this.trustAllBox.addItemListener(this.formListener);
      this.trustAllBox.setBackground(this.owner.getBackgroundColor());
      JPanel checkRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
      checkRow.setBackground(this.owner.getBackgroundColor());
      checkRow.add(this.trustAllBox);
      this.trustAllBox.addActionListener(new TrustAllListener(this));
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1.0;
      constraints.gridwidth = 3;
      this.schedulePanel.add(checkRow, constraints);
      this.sshKeyField = new JTextField();
      this.sshKeyField.getDocument().addDocumentListener(this.formListener);
      this.sshKeyLabel = new JLabel(this.owner.localize(strings[95]));
      this.sshKeyLabel.setBackground(this.owner.getBackgroundColor());
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.weightx = 0.1;
      this.schedulePanel.add(this.sshKeyLabel, constraints);
      this.intervalLabel = new JLabel(this.owner.localize(strings[93]));
      this.intervalLabel.setBackground(this.owner.getBackgroundColor());
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.weightx = 0.9;
      constraints.gridwidth = 2;
      this.schedulePanel.add(this.sshKeyField, constraints);
      // The field starts from the owner's key data converted with StringUtil.toText; showProfile
      // replaces it with the site's own value.
      this.sshKeyField.setText(StringUtil.toText(this.owner.getSshKeyData()));
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.weightx = 0.1;
      // gridwidth was left at 2 by the key field row, so it returns to 1 before row 2.
      constraints.gridwidth = 1;
      this.schedulePanel.add(this.intervalLabel, constraints);
      // Ranges from 0 to Long.MAX_VALUE with step 1. showProfile loads it from the profile's
      // passphrase text and saveSelectedEntry stores its value back there as text.
      this.intervalSpinner = new LongSpinner(0L, Long.MAX_VALUE, 1L);
      this.intervalSpinner.addChangeListener(this.formListener);
      constraints.gridx = 1;
      constraints.gridy = 2;
      constraints.weightx = 0.45;
      this.schedulePanel.add(this.intervalSpinner, constraints);
      this.intervalSpinner.setLongValue(this.owner.getInterval().longValue());
      constraints.gridx = 2;
      constraints.gridy = 2;
      constraints.weightx = 0.45;
      JLabel unitLabel = new JLabel(this.owner.localize(strings[92]));
      this.schedulePanel.add(unitLabel, constraints);
   }

   /**
    * The label is created only when state is 0. The calls that follow would then fail on a null
    * label.
    */
   private void buildConnectionTypeLabel() {
      if (AppContext2.state == 0) {
         this.connectionTypeLabel = new JLabel(this.owner.localize(strings[105]));
      }

      this.connectionTypeLabel.setForeground(this.owner.getForegroundColor());
   }

   /**
    * Splits the owner's protocol list on whitespace and turns each recognised token into a pair of
    * display label (a strings prefix plus the token) and token, keeping list order. Unrecognised
    * tokens are dropped and repeated tokens give repeated pairs. For example, "ftp sftp foo"
    * yields two pairs.
    */
   private Vector<String[]> getProtocolEntries() {
      int state = AppContext2.state;
      Vector entries = new Vector();
      // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
      // feed, so commas would stay inside tokens.
      StringTokenizer tokenizer = new StringTokenizer(this.owner.getProtocolList());

      while (tokenizer.hasMoreElements()) {
         String token = tokenizer.nextToken();
         boolean matches = token.equals("ftp");
         entry: {
            if (state == 0) {
               if (matches) {
                  // Each protocol has its own label prefix. The same prefix-plus-token text is
                  // rebuilt in updateConnectionType, updateDirectoryVisibility and elsewhere, so a
                  // prefix change must be made everywhere.
                  entries.add(new String[]{strings[24] + token, token});
                  break entry;
               }

               matches = token.equals("sftp");
            }

            if (state == 0) {
               if (matches) {
                  entries.add(new String[]{strings[25] + token, token});
                  break entry;
               }

               matches = token.equals("ftps");
            }

            if (state == 0) {
               if (matches) {
                  entries.add(new String[]{strings[22] + token, token});
                  break entry;
               }

               matches = token.equals("ftps-implicit");
            }

            if (state == 0) {
               if (matches) {
                  entries.add(new String[]{strings[15] + token, token});
                  break entry;
               }

               matches = token.equals("webdav");
            }

            if (state == 0) {
               if (matches) {
                  entries.add(new String[]{strings[11] + token, token});
                  break entry;
               }

               matches = token.equals("aftp");
            }

            if (state == 0) {
               if (matches) {
                  entries.add(new String[]{strings[10] + token, token});
                  break entry;
               }

               matches = token.equals("http");
            }

            if (state == 0) {
               if (matches) {
                  entries.add(new String[]{strings[18] + token, token});
                  break entry;
               }

               matches = token.equals("https");
            }

            if (state == 0 && matches) {
               entries.add(new String[]{strings[12] + token, token});
            }
         }

         if (state != 0) {
            break;
         }
      }

      return entries;
   }

   /**
    * Puts every label-token pair into protocolLabels and into the combo's item list in list order,
    * removes the aftp label from the items when timeouts are hidden, and creates
    * connectionTypeCombo from the remaining labels. formListener and this panel listen to it.
    */
   private void buildConnectionTypeCombo() {
      int state = AppContext2.state;
      Vector entries = this.getProtocolEntries();
      Vector labels = new Vector();
      int index = 0;

      while (true) {
         boolean flag;
         checked: {
            filtered: {
               if (index < entries.size()) {
                  String[] entry = (String[]) entries.get(index);
                  // Duplicate labels overwrite the same key, so the map holds one token per label.
                  this.protocolLabels.put(entry[0], entry[1]);
                  labels.add(entry[0]);
                  index++;
                  if (state != 0) {
                     break filtered;
                  }

                  continue;
               }

               flag = this.owner.isTimeoutVisible();
               if (state != 0) {
                  break checked;
               }

               // Only the combo items lose the aftp label; protocolLabels keeps the aftp pair, so
               // selectConnectionType can still try to select it.
               if (!flag) {
                  labels.remove(strings[10] + "aftp");
               }
            }

            if (state != 0) {
               break;
            }

            flag = this.showAdvanced;
         }

         this.connectionTypeCombo = new JComboBox(labels.toArray());
         this.connectionTypeCombo.addItemListener(this.formListener);
         // Shown only when showAdvanced is set and the owner allows it; the hidden combo still
         // drives the layout through its selection.
         this.connectionTypeCombo.setVisible(flag && this.owner.isConnectionTypeVisible());
         this.connectionTypeCombo.addItemListener(this);
         this.connectionTypeCombo.setEnabled(this.owner.isConnectionTypeEditable());
         this.connectionTypeLabel.setEnabled(this.owner.isConnectionTypeEditable());
         break;
      }

      this.connectionTypeLabel.setVisible(this.showAdvanced && this.owner.isConnectionTypeVisible());
   }

   /**
    * Gives each group a titled border in the owner's foreground colour. Every panel must exist by
    * now, including those never added because their owner flag is off.
    */
   private void applyBorders() {
      TitledBorder hiddenBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[5]));
      hiddenBorder.setTitleColor(this.owner.getForegroundColor());
      this.hiddenPanel.setBorder(hiddenBorder);
      TitledBorder serverBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[3]));
      serverBorder.setTitleColor(this.owner.getForegroundColor());
      this.serverPanel.setBorder(serverBorder);
      TitledBorder userBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[8]));
      userBorder.setTitleColor(this.owner.getForegroundColor());
      this.userPanel.setBorder(userBorder);
      TitledBorder transferModeBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[7]));
      transferModeBorder.setTitleColor(this.owner.getForegroundColor());
      this.transferModePanel.setBorder(transferModeBorder);
      TitledBorder connectionBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[6]));
      connectionBorder.setTitleColor(this.owner.getForegroundColor());
      this.connectionPanel.setBorder(connectionBorder);
      TitledBorder advancedBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[1]));
      advancedBorder.setTitleColor(this.owner.getForegroundColor());
      this.advancedPanel.setBorder(advancedBorder);
      // The only title passed without localization: strings[9] is used as is.
      TitledBorder optionsBorder = BorderFactory.createTitledBorder(strings[9]);
      optionsBorder.setTitleColor(this.owner.getForegroundColor());
      this.optionsPanel.setBorder(optionsBorder);
      TitledBorder credentialsBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[0]));
      credentialsBorder.setTitleColor(this.owner.getForegroundColor());
      this.credentialsPanel.setBorder(credentialsBorder);
      TitledBorder scheduleBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[2]));
      scheduleBorder.setTitleColor(this.owner.getForegroundColor());
      this.schedulePanel.setBorder(scheduleBorder);
      TitledBorder keyBorder = BorderFactory.createTitledBorder(this.owner.localize(strings[4]));
      keyBorder.setTitleColor(this.owner.getForegroundColor());
      this.keyPanel.setBorder(keyBorder);
   }

   /**
    * Reacts to the protocolCombo selection. The strings[39] choice disables and empties the five
    * connection fields and marks selectedEntry not connected. Any other choice enables them, then
    * reloads the texts from settings when the selection matches the saved protocol, or when none
    * is saved, and marks the entry connected.
    */
   private void updateProtocolFields() {
      int state = AppContext2.state;
      // Reused as a flag: first whether the no-connection item is selected, then whether the
      // connection group is visible.
      boolean flag = this.protocolCombo.getSelectedItem().equals(strings[39]);
      if (state == 0) {
         if (flag) {
            this.initialDirField.setEnabled(false);
            this.timeoutField.setEnabled(false);
            this.usernameField.setEnabled(false);
            this.passwordField.setEnabled(false);
            this.directoryField.setEnabled(false);
            // Clearing happens with the fields already disabled, so the user sees them empty and
            // locked.
            this.clearConnectionFields();
            if (this.selectedEntry == null) {
               return;
            }

            this.selectedEntry.setConnected(false);
            return;
         }

         this.initialDirField.setEnabled(true);
         this.timeoutField.setEnabled(true);
         this.usernameField.setEnabled(true);
         this.passwordField.setEnabled(true);
         this.directoryField.setEnabled(true);
         flag = this.owner.isConnectionVisible();
      }

      if (!flag) {
         return;
      }

      // The selected protocol is compared with the saved one so that switching to a different
      // protocol keeps whatever the user typed.
      String protocol = (String) this.protocolCombo.getSelectedItem();
      if (state == 0) {
         if (this.settings.getProtocol() != null) {
            // When the protocols differ, the method returns before setConnected, so the entry's
            // connected flag is left unchanged.
            if (!this.settings.getProtocol().equals("") && !protocol.equals(this.settings.getProtocol())) {
               return;
            }
         }

         this.initialDirField.setText(this.settings.getInitialDir());
         this.timeoutField.setText(Integer.toString(this.settings.getTimeout()));
         this.usernameField.setText(this.settings.getUsername());
         this.passwordField.setText(this.settings.getPassword());
         this.directoryField.setText(this.settings.getDirectory());
      }

      if (state == 0) {
         if (this.selectedEntry == null) {
            return;
         }
      }

      // Reached when the selection matches the saved protocol, or when no protocol is saved.
      this.selectedEntry.setConnected(true);
   }

   /**
    * Finds the label whose token equals type and selects it, which triggers the combo's item
    * listeners, and then runs updateConnectionType directly. When no label maps to type, nothing
    * changes.
    */
   private void selectConnectionType(String type) {
      int state = AppContext2.state;
      // Hashtable key order is unspecified, but labels are unique per token, so the first match is
      // the only match.
      Enumeration keys = this.protocolLabels.keys();

      while (keys.hasMoreElements()) {
         String label = (String) keys.nextElement();
         String value = (String) this.protocolLabels.get(label);
         if (state == 0) {
            if (value.equals(type)) {
               this.connectionTypeCombo.setSelectedItem(label);
               this.updateConnectionType();
               return;
            }
         }

         if (state != 0) {
            break;
         }
      }
   }

   /**
    * The items are the enum constants of AftpFileTransfer.SecurityMode, drawn by
    * SecurityModeRenderer. The profile stores the selected constant's toString(), and
    * SecurityMode.modeFor turns stored text back into a constant.
    */
   private void buildSecurityModeCombo() {
      this.securityModeCombo = new JComboBox(AftpFileTransfer.SecurityMode.values());
      this.securityModeCombo.addItemListener(this.formListener);
      this.securityModeCombo.setRenderer(new SecurityModeRenderer(this, null));
      this.securityModeCombo.setVisible(this.owner.isTimeoutVisible());
      this.securityModeCombo.setEnabled(this.owner.isSecurityModeEditable());
      // Preselects the owner's global mode; showProfile later chooses between the site's stored
      // mode and this one.
      this.securityModeCombo.setSelectedItem(AftpFileTransfer.SecurityMode.modeFor(this.owner.getSecurityMode()));
   }

   private void updateConnectionType() {
      int state = AppContext2.state;
      if (state == 0) {
         // The options tab exists only when its owner flag was set. It is enabled for sftp, ftp,
         // ftps, ftps-implicit, aftp, http and https and disabled for anything else, such as
         // webdav.
         if (this.optionsTab != null) {
            String protocol = (String) this.protocolLabels.get(this.connectionTypeCombo.getSelectedItem());
            this.optionsTab.setProtocol(protocol);
            if (protocol.equals("sftp") || protocol.equals("ftp") || protocol.equals("ftps")
                  || protocol.equals("ftps-implicit") || protocol.equals("aftp") || protocol.equals("http")
                  || protocol.equals("https")) {
               this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.optionsTab), true);
               this.optionsTabLabel.setEnabled(true);
            } else {
               this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.optionsTab), false);
               this.optionsTabLabel.setEnabled(false);
            }
         }
      }

      String text = this.hostField.getText();
      boolean hasPrefix = false;
      int prefixLength = 0;
      boolean secondPrefix;
      if (state == 0) {
         if (text.startsWith("http://") || text.startsWith("https://")) {
            hasPrefix = true;
         }

         secondPrefix = text.startsWith("https://");
      } else {
         hasPrefix = text.startsWith("http://");
         secondPrefix = text.startsWith("https://");
      }

      boolean showUserSettings;
      // Both labels are reset to their usual texts. Only the http and https branch relabels them,
      // so switching away restores them here.
      if (state == 0) {
         if (secondPrefix) {
            prefixLength = 8;
         } else if (text.startsWith("http://")) {
            prefixLength = 7;
         }

         this.remoteDirLabel.setText(this.owner.getLocalizer().getString(strings[31]));
         this.passphraseLabel.setText(this.owner.getLocalizer().getString(strings[26]));
         this.updateDirectoryVisibility();
         showUserSettings = false;
      } else {
         showUserSettings = secondPrefix;
      }

      // aftp is matched with contains rather than equals, unlike the other types below.
      boolean matches = this.connectionTypeCombo.getSelectedItem().toString().contains(strings[10] + "aftp");
      boolean flag;
      typeApplied: {
         handled: {
            if (state == 0) {
               if (matches) {
                  // isDefaultPort keeps a port the user typed. Only a port text that equals one of
                  // the four default entries is replaced, so switching from sftp to aftp swaps the
                  // sftp default for the aftp one, while any other value stays.
                  if (this.isDefaultPort()) {
                     this.portField.setText(strings[58]);
                  }

                  this.hostNameLabel.setVisible(this.owner.isHostVisible());
                  this.hostField.setVisible(this.owner.isHostVisible());
                  this.portField.setVisible(this.owner.isPortVisible());
                  this.optionsPanel.setVisible(false);
                  this.portField.setEnabled(true);
                  this.secureBox.setVisible(false);
                  this.passiveModeBox.setVisible(false);
                  this.securityModeCombo.setEnabled(true);
                  this.securityModeCombo.setVisible(true);
                  this.securityModeLabel.setVisible(true);
                  this.connectTimeoutLabel.setVisible(true);
                  this.connectTimeoutSpinner.setVisible(true);
                  this.connectTimeoutUnitLabel.setVisible(true);
                  this.readTimeoutLabel.setVisible(true);
                  this.readTimeoutSpinner.setVisible(true);
                  this.readTimeoutUnitLabel.setVisible(true);
                  this.useProxyBox.setVisible(true);
                  this.advancedPanel.setVisible(false);
                  this.schedulePanel.setVisible(true);
                  this.keyPanel.setVisible(false);
                  if (hasPrefix) {
                     this.hostField.setText(text.substring(prefixLength));
                  }

                  break handled;
               }

               // sftp hides the secure, passive, security mode, timeout, proxy, advanced, schedule
               // and key rows. The user panel is shown later by updateUserPanelVisibility.
               matches = this.connectionTypeCombo.getSelectedItem().equals(strings[25] + "sftp");
            }

            if (state == 0) {
               if (matches) {
                  if (this.isDefaultPort()) {
                     this.portField.setText(strings[63]);
                  }

                  this.hostNameLabel.setVisible(this.owner.isHostVisible());
                  this.hostField.setVisible(this.owner.isHostVisible());
                  this.portField.setVisible(this.owner.isPortVisible());
                  this.optionsPanel.setVisible(false);
                  this.portField.setEnabled(true);
                  this.secureBox.setVisible(false);
                  this.passiveModeBox.setVisible(false);
                  this.securityModeCombo.setEnabled(false);
                  this.securityModeCombo.setVisible(false);
                  this.securityModeLabel.setVisible(false);
                  this.connectTimeoutLabel.setVisible(false);
                  this.connectTimeoutSpinner.setVisible(false);
                  this.connectTimeoutUnitLabel.setVisible(false);
                  this.readTimeoutLabel.setVisible(false);
                  this.readTimeoutSpinner.setVisible(false);
                  this.readTimeoutUnitLabel.setVisible(false);
                  this.useProxyBox.setVisible(false);
                  this.advancedPanel.setVisible(false);
                  this.schedulePanel.setVisible(false);
                  this.keyPanel.setVisible(false);
                  if (hasPrefix) {
                     this.hostField.setText(text.substring(prefixLength));
                  }

                  break handled;
               }

               matches = this.connectionTypeCombo.getSelectedItem().equals(strings[15] + "ftps-implicit");
            }

            // ftps-implicit shows host, port, options, secure and passive per owner flags, and the
            // key group when enabled. It sets showUserSettings so the transfer mode group is
            // preferred below.
            if (state == 0) {
               if (matches) {
                  showUserSettings = true;
                  if (this.isDefaultPort()) {
                     this.portField.setText(strings[59]);
                  }

                  this.hostNameLabel.setVisible(this.owner.isHostVisible());
                  this.hostField.setVisible(this.owner.isHostVisible());
                  this.portField.setVisible(this.owner.isPortVisible());
                  this.optionsPanel.setVisible(this.owner.isOptionsVisible());
                  this.portField.setEnabled(true);
                  this.secureBox.setVisible(this.owner.isSecureVisible());
                  this.passiveModeBox.setVisible(this.owner.isPassiveModeVisible());
                  this.secureBox.setEnabled(this.owner.isSecureEditable());
                  this.passiveModeBox.setEnabled(this.owner.isPassiveModeEditable());
                  this.securityModeCombo.setEnabled(false);
                  this.securityModeCombo.setVisible(false);
                  this.securityModeLabel.setVisible(false);
                  this.connectTimeoutLabel.setVisible(false);
                  this.connectTimeoutSpinner.setVisible(false);
                  this.connectTimeoutUnitLabel.setVisible(false);
                  this.readTimeoutLabel.setVisible(false);
                  this.readTimeoutSpinner.setVisible(false);
                  this.readTimeoutUnitLabel.setVisible(false);
                  this.useProxyBox.setVisible(false);
                  this.advancedPanel.setVisible(false);
                  this.schedulePanel.setVisible(false);
                  this.keyPanel.setVisible(this.owner.isKeyEnabled());
                  if (hasPrefix) {
                     this.hostField.setText(text.substring(prefixLength));
                  }

                  break handled;
               }

               matches = this.connectionTypeCombo.getSelectedItem().equals(strings[11] + "webdav");
            }

            // equals carries several tests in turn: the https label match, then isDefaultPort(),
            // then host editability, then whether the type is ftps.
            boolean equals;
            checked: {
               hidden: {
                  if (state == 0) {
                     if (matches) {
                        this.hostNameLabel.setVisible(this.owner.isHostVisible());
                        this.hostField.setVisible(this.owner.isHostVisible());
                        this.optionsPanel.setVisible(false);
                        this.portField.setVisible(false);
                        this.secureBox.setVisible(false);
                        this.passiveModeBox.setVisible(false);
                        this.securityModeCombo.setVisible(false);
                        this.securityModeLabel.setVisible(false);
                        this.connectTimeoutLabel.setVisible(false);
                        this.connectTimeoutSpinner.setVisible(false);
                        this.connectTimeoutUnitLabel.setVisible(false);
                        this.readTimeoutLabel.setVisible(false);
                        this.readTimeoutSpinner.setVisible(false);
                        this.readTimeoutUnitLabel.setVisible(false);
                        this.useProxyBox.setVisible(false);
                        this.advancedPanel.setVisible(false);
                        this.schedulePanel.setVisible(false);
                        this.keyPanel.setVisible(this.owner.isKeyEnabled());
                        if (this.hostField.getText().equals("") || this.hostField.getText() == null) {
                           this.hostField.setText("http://");
                        }

                        break handled;
                     }

                     matches = this.connectionTypeCombo.getSelectedItem().equals(strings[18] + "http");
                  }

                  // Shared by http and https, which hide host, port and most rows, show the
                  // advanced group, and relabel the remote dir and passphrase rows with
                  // strings[66] and strings[62].
                  if (!matches) {
                     equals = this.connectionTypeCombo.getSelectedItem().equals(strings[12] + "https");
                     if (state != 0) {
                        break checked;
                     }

                     if (!equals) {
                        break hidden;
                     }
                  }

                  this.portField.setVisible(false);
                  this.passiveModeBox.setVisible(false);
                  this.secureBox.setVisible(false);
                  this.hostNameLabel.setVisible(false);
                  this.hostField.setVisible(false);
                  this.securityModeCombo.setVisible(false);
                  this.securityModeLabel.setVisible(false);
                  this.connectTimeoutLabel.setVisible(false);
                  this.connectTimeoutSpinner.setVisible(false);
                  this.connectTimeoutUnitLabel.setVisible(false);
                  this.readTimeoutLabel.setVisible(false);
                  this.readTimeoutSpinner.setVisible(false);
                  this.readTimeoutUnitLabel.setVisible(false);
                  this.useProxyBox.setVisible(false);
                  this.advancedPanel.setVisible(true);
                  this.optionsPanel.setVisible(false);
                  this.schedulePanel.setVisible(false);
                  this.keyPanel.setVisible(false);
                  // These labels stay until the next updateConnectionType call, whose reset near
                  // the top restores the usual texts.
                  this.remoteDirLabel.setText(this.owner.getLocalizer().getString(strings[66]));
                  this.passphraseLabel.setText(this.owner.getLocalizer().getString(strings[62]));
                  if (state == 0) {
                     break handled;
                  }
               }

               equals = this.isDefaultPort();
            }

            // The remaining types (ftp, ftps and anything unmatched) land here. ftp and ftps with
            // a default port get strings[60], while other types keep their port text.
            if (state == 0) {
               if (equals) {
                  if (!this.connectionTypeCombo.getSelectedItem().equals(strings[24] + "ftp")) {
                     equals = this.connectionTypeCombo.getSelectedItem().equals(strings[22] + "ftps");
                     if (equals) {
                        this.portField.setText(strings[60]);
                     }

                     equals = this.owner.isHostEditable();
                  } else {
                     this.portField.setText(strings[60]);
                     equals = this.owner.isHostEditable();
                  }
               } else {
                  equals = this.owner.isHostEditable();
               }
            }

            if (state == 0) {
               if (equals) {
                  this.portField.setEnabled(true);
               }

               // ftp, ftps and unmatched types show the transfer mode group instead of the user
               // panel, through the check after this block.
               showUserSettings = true;
               this.hostNameLabel.setVisible(this.owner.isHostVisible());
               this.hostField.setVisible(this.owner.isHostVisible());
               this.portField.setVisible(this.owner.isPortVisible());
               this.secureBox.setVisible(this.owner.isSecureVisible());
               this.passiveModeBox.setVisible(this.owner.isPassiveModeVisible());
               this.secureBox.setEnabled(this.owner.isSecureEditable());
               this.passiveModeBox.setEnabled(this.owner.isPassiveModeEditable());
               this.securityModeCombo.setVisible(false);
               this.securityModeLabel.setVisible(false);
               this.connectTimeoutLabel.setVisible(false);
               this.connectTimeoutSpinner.setVisible(false);
               this.connectTimeoutUnitLabel.setVisible(false);
               this.readTimeoutLabel.setVisible(false);
               this.readTimeoutSpinner.setVisible(false);
               this.readTimeoutUnitLabel.setVisible(false);
               this.useProxyBox.setVisible(false);
               this.advancedPanel.setVisible(false);
               this.optionsPanel.setVisible(this.owner.isOptionsVisible());
               this.schedulePanel.setVisible(false);
               equals = this.connectionTypeCombo.getSelectedItem().equals(strings[22] + "ftps");
            }

            // Only ftps shows the key group (when the owner enables it); ftp and other types hide
            // it.
            if (equals) {
               this.keyPanel.setVisible(this.owner.isKeyEnabled());
               if (state != 0) {
                  this.keyPanel.setVisible(false);
               }
            } else {
               this.keyPanel.setVisible(false);
            }

            flag = hasPrefix;
            if (state != 0) {
               break typeApplied;
            }

            if (flag) {
               this.hostField.setText(text.substring(prefixLength));
            }
         }

         flag = this.owner.isTransferModeVisible();
      }

      // When transfer mode is allowed and the type set showUserSettings, the transfer mode group
      // is shown and the user and advanced groups are hidden.
      if (state == 0) {
         if (flag) {
            if (showUserSettings) {
               this.transferModePanel.setVisible(true);
               this.userPanel.setVisible(false);
               this.advancedPanel.setVisible(false);
               return;
            }
         }

         flag = this.owner.isUserPanelVisible();
      }

      // Reached for types that did not choose the transfer mode group. When the user panel is
      // allowed and the type is sftp, the user settings are seeded; otherwise they are disabled
      // and cleared.
      if (flag) {
         if (state == 0) {
            if (this.connectionTypeCombo.getSelectedItem().equals(strings[25] + "sftp")) {
               this.transferModePanel.setVisible(false);
               this.optionsPanel.setVisible(false);
               this.retryBox.setSelected(true);
               this.retryBox.setEnabled(true);
               this.strictBox.setEnabled(this.owner.isStrictEditable());
               boolean strict = false;
               // The owner parameter strings[61] turns on the strict option; Boolean.valueOf
               // yields true only for the text "true" in any case, and a missing parameter means
               // false.
               if (this.owner.getParameter(strings[61]) != null) {
                  strict = Boolean.valueOf(this.owner.getParameter(strings[61]));
               }

               this.strictBox.setSelected(strict);
               this.localRootBrowseButton.setEnabled(strict);
               this.localRootField.setEnabled(strict);
               this.charsetField.setEnabled(strict);
               if (strict) {
                  this.localRootField.setText(this.settings.getLocalRoot());
                  this.charsetField.setText(this.settings.getCharset());
               }

               return;
            }

            // Types other than sftp end here: the transfer mode group is hidden, the user settings
            // are disabled, and the clear after this block empties them.
            this.transferModePanel.setVisible(false);
            this.setUserSettingsEnabled(false);
         }
      } else {
         this.transferModePanel.setVisible(false);
         this.setUserSettingsEnabled(false);
      }

      // Unchecks retry and strict and empties the local root and charset fields; resumeBox keeps
      // its state.
      this.clearUserSettings();
   }

   /**
    * True when the port text equals one of the four entries used as default ports (strings[60],
    * [63], [59], [58]). updateConnectionType overwrites the port only in that case.
    */
   private boolean isDefaultPort() {
      int state = AppContext2.state;
      String text = this.portField.getText();
      boolean matches = text.equals(strings[60]);
      if (state == 0) {
         if (!matches && !text.equals(strings[63]) && !text.equals(strings[59]) && !text.equals(strings[58])) {
            return false;
         }

         matches = true;
      }

      return matches;
   }

   /**
    * Public entry to resetFields; clears the texts without touching selectedEntry.
    */
   public void clear() {
      this.resetFields();
   }

   /**
    * Must be set before any save. saveChanges, the save prompt in handleTreeSelection and the
    * rename lookup in saveSelectedEntry all call siteStorage.
    */
   public void setSiteRepository(SiteStorage repository) {
      this.siteStorage = repository;
   }

   /**
    * Turns off edit tracking while fields are loaded, so filling them is not counted as a user
    * edit. When the event carries two paths and the form was modified, it clears the flag and asks
    * whether to store the site being left. It then shows the newly selected node, or disables the
    * form when that node is the root.
    */
   private void handleTreeSelection(TreeSelectionEvent event) {
      int state = AppContext2.state;
      // Tracking is turned back on only after a non-root node is shown. After a root selection it
      // stays off.
      this.dialog.getPopupMenu().setTracking(false);
      TreePath[] paths = event.getPaths();
      int length = paths.length;
      TreePath path;
      selected: {
         confirmed: {
            if (state == 0) {
               // length first counts the event's paths; exactly two means one path was removed and
               // one added. It then becomes 1 or 0 from the popup's modified flag.
               if (length != 2) {
                  break confirmed;
               }

               length = this.dialog.getPopupMenu().isModified() ? 1 : 0;
            }

            if (length == 0) {
               break confirmed;
            }

            this.dialog.getPopupMenu().setModified(false);
            path = paths[1];
            if (state != 0) {
               break selected;
            }

            // The confirm dialog names the node in paths[1], and its name is also used to find the
            // storage index to overwrite.
            SiteProfile previous = (SiteProfile) path.getLastPathComponent();
            // On yes, the form's current values are copied into selectedEntry, which still holds
            // the site being left, and that profile is stored at the index of the site's name
            // before the file is written.
            if (JOptionPane.showConfirmDialog(this.owner.getFrame(), this.owner.format(strings[49], new Object[]{previous.getName()}), "", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
               SiteTreeModel model = (SiteTreeModel) ((JTree) event.getSource()).getModel();
               try {
                  this.saveSelectedEntry();
                  // The index comes from the tree model by site name, so two sites with the same
                  // name would resolve to one index.
                  int index = model.indexOf(previous.getName());
                  this.siteStorage.storeSite(this.selectedEntry, index);
                  this.siteStorage.save();
               } catch (Exception ex) {
                  ex.printStackTrace();
                  JOptionPane.showMessageDialog(this.dialog, this.owner.localize(strings[48]) + " " + ex.getMessage());
               }
            }
         }

         // When state is 0, the node to show is always the event's lead path, whatever happened in
         // the save prompt.
         path = event.getPath();
      }

      // Tree nodes are SiteProfile objects, so the last path component is cast directly.
      SiteProfile node = (SiteProfile) path.getLastPathComponent();
      boolean root = node.isRoot();
      if (state == 0) {
         if (!root) {
            this.showProfile(node);
            this.updateUserPanelVisibility();
            this.dialog.getPopupMenu().setTracking(true);
            return;
         }

         // For the root, initialSelection decides what happens: false means this is the first root
         // selection, so the fields are disabled; true means they already are.
         root = this.initialSelection;
      }

      if (root) {
         return;
      }

      // Locks the site and connection fields and remembers it, so showProfile unlocks them on the
      // next site.
      this.setFieldsEnabled(false);
      this.setConnectionFieldsEnabled(false);
      this.initialSelection = true;
   }

   /**
    * Makes profile the edited entry and copies its values into the controls, each optional group
    * guarded by its owner flag. Several controls hold profile fields whose names differ from the
    * control's: remoteDirField holds the username, passphraseField the remote root, secureBox the
    * passive mode, passiveModeBox the anonymous flag, transferModeCombo the password, and
    * intervalSpinner the passphrase. saveSelectedEntry reverses the same pairs.
    */
   private void showProfile(SiteProfile profile) {
      int state = AppContext2.state;
      // Set first, because later steps such as showConnectionSettings call setConnected on
      // selectedEntry and must reach the new profile.
      this.selectedEntry = profile;
      boolean flag = this.initialSelection;
      if (state == 0) {
         // Unlocks the fields after a previous root selection disabled them, once only.
         if (flag) {
            this.setFieldsEnabled(true);
            this.initialSelection = false;
         }

         this.hostField.setText(profile.getHost());
         this.portField.setText(Integer.toString(profile.getPort()));
         // saveSelectedEntry writes this field back with setUsername, so the pairing must stay
         // symmetric.
         this.remoteDirField.setText(profile.getUsername());
         this.passphraseField.setText(profile.getRemoteRoot());
         this.hiddenBox.setSelected(profile.isHidden());
         // Runs after hiddenBox is set, so a hidden site leaves the passphrase disabled and empty.
         this.setPassphraseEnabled(true);
         flag = this.owner.isMirrorVisible();
      }

      if (state == 0) {
         if (flag) {
            this.mirrorField.setText(profile.getMirror());
         }

         flag = this.owner.isMirrorPathVisible();
      }

      if (state == 0) {
         if (flag) {
            this.mirrorPathField.setText(profile.getMirrorPath());
         }

         // Selects the profile's connection type, which runs updateConnectionType and reshapes the
         // form before the type-specific controls are filled.
         this.selectConnectionType(profile.getProtocol());
         flag = this.owner.isTunnelVisible();
      }

      if (state == 0) {
         if (flag) {
            this.tunnelBox.setSelected(profile.isTunnel());
            this.tunnelHostField.setText(profile.getTunnelHost());
         }

         flag = this.owner.isConnectionVisible();
      }

      if (state == 0) {
         if (flag) {
            this.showConnectionSettings(profile);
         }

         // Runs later on the event thread, after the current selection handling ends.
         this.refreshTree();
         // The two boxes are crossed: secureBox shows passive mode and passiveModeBox shows
         // anonymous, matching saveSelectedEntry.
         this.secureBox.setSelected(profile.isPassiveMode());
         this.passiveModeBox.setSelected(profile.isAnonymous());
         flag = this.owner.isTimeoutVisible();
      }

      if (state == 0) {
         if (flag) {
            // Read-only profiles show the owner's global security mode; others show the mode
            // stored in the profile's proxy password text.
            if (!profile.isReadOnly()) {
               this.securityModeCombo.setSelectedItem(AftpFileTransfer.SecurityMode.modeFor(profile.getProxyPassword()));
            } else {
               this.securityModeCombo.setSelectedItem(AftpFileTransfer.SecurityMode.modeFor(this.owner.getSecurityMode()));
            }

            // Milliseconds to seconds, matching the spinners' units; saveSelectedEntry multiplies
            // by 1000.
            this.connectTimeoutSpinner.setLongValue(profile.getConnectTimeout() / 1000L);
            this.readTimeoutSpinner.setLongValue(profile.getReadTimeout() / 1000L);
            this.useProxyBox.setSelected(profile.isUseProxy());
         }

         flag = this.owner.isUserPanelVisible();
      }

      if (state == 0) {
         if (flag) {
            this.showUserSettings(profile);
         }

         flag = this.owner.isTransferModeVisible();
      }

      if (state == 0) {
         if (flag) {
            // Reselects by item text. A stored text that is not one of the combo's items leaves
            // the selection unchanged.
            this.transferModeCombo.setSelectedItem(profile.getPassword());
         }

         flag = this.owner.isAdvancedVisible();
      }

      if (state == 0) {
         if (flag) {
            this.verboseBox.setSelected(profile.isVerbose());
         }

         flag = this.owner.isOptionsVisible();
      }

      if (state == 0) {
         if (flag) {
            this.compressedBox.setSelected(profile.isCompressed());
            this.asciiBox.setSelected(profile.isAscii());
         }

         flag = this.owner.isKeyEnabled();
      }

      // Runs the key block only when the owner enables it. The block resyncs the comment and notes
      // rows to the site's enable flag.
      if (flag) {
         this.enabledBox.setSelected(profile.isEnabled());
         this.commentLabel.setEnabled(this.enabledBox.isSelected());
         this.commentBrowseButton.setEnabled(this.enabledBox.isSelected());
         this.commentField.setText(profile.getComment());
         this.notesLabel.setEnabled(this.enabledBox.isSelected());
         this.notesField.setEnabled(this.enabledBox.isSelected());
         this.notesField.setText(profile.getNotes());
      }

      // The credentials controls are updated unconditionally, because they always exist.
      this.autoConnectBox.setSelected(profile.isAutoConnect());
      this.proxyHostLabel.setEnabled(this.autoConnectBox.isSelected());
      this.labelLabel.setEnabled(this.autoConnectBox.isSelected());
      this.proxyHostField.setText(profile.getProxyHost());
      this.proxyUserField.setText(profile.getProxyUser());
      this.labelField.setText(profile.getLabel());
      // This enabled state is replaced a few lines down by the auto-connect state.
      this.remotePathLabel.setEnabled(profile.isCacheEnabled());
      this.remotePathField.setText(profile.getRemotePath());
      this.sslEnabledBox.setSelected(profile.isSslEnabled());
      this.sshKeyField.setText(profile.getSshKey());

      // A null or non-numeric passphrase makes the Long constructor throw NumberFormatException.
      // That is swallowed, so the spinner keeps the previous site's value.
      try {
         this.intervalSpinner.setLongValue(new Long(profile.getPassphrase()).longValue());
      } catch (NumberFormatException e) {
      }

      this.trustAllBox.setSelected(profile.isTrustAll());
      // Proxy and label controls follow autoConnectBox through their labels, as at build time.
      this.proxyHostField.setEnabled(this.proxyHostLabel.isEnabled());
      this.proxyHostBrowseButton.setEnabled(this.proxyHostLabel.isEnabled());
      this.proxyUserLabel.setEnabled(this.proxyHostLabel.isEnabled());
      this.proxyUserField.setEnabled(this.proxyHostLabel.isEnabled());
      this.proxyHostField.setEnabled(this.proxyHostLabel.isEnabled());
      this.labelField.setEnabled(this.labelLabel.isEnabled());
      this.labelBrowseButton.setEnabled(this.labelLabel.isEnabled());
      this.remotePathLabel.setEnabled(this.autoConnectBox.isSelected());
      this.remotePathField.setEnabled(this.remotePathLabel.isEnabled());
      this.sslEnabledBox.setEnabled(this.autoConnectBox.isSelected());
      if (state == 0) {
         if (!this.owner.isOptionsTabVisible()) {
            return;
         }
      }

      // optionsTab exists only when the options tab is visible, which the check above guarantees
      // when state is 0.
      this.optionsTab.showProfile(profile);
   }

   /**
    * Loads the user-panel values for sftp sites. Retry decides whether the passphrase is editable
    * and strict decides whether the local root and charset are, filling them only when strict is
    * on. Non-sftp sites get the user settings disabled and the passphrase enabled, unless
    * hiddenBox is checked.
    */
   private void showUserSettings(SiteProfile profile) {
      int state = AppContext2.state;
      this.clearUserSettings();
      if (state == 0) {
         if (profile.getProtocol().equals("sftp")) {
            this.setUserSettingsEnabled(true);
            // Unchecking retry disables and empties the passphrase through setPassphraseEnabled.
            if (profile.isRetry()) {
               this.retryBox.setSelected(true);
               this.setPassphraseEnabled(true);
            } else {
               this.retryBox.setSelected(false);
               this.setPassphraseEnabled(false);
            }

            this.resumeBox.setSelected(profile.isResume());
            // Strict on unlocks and fills the local root and charset; strict off empties and locks
            // them.
            if (profile.isStrict()) {
               this.strictBox.setSelected(true);
               this.localRootField.setEnabled(true);
               this.localRootField.setText(profile.getLocalRoot());
               this.localRootBrowseButton.setEnabled(true);
               this.charsetField.setEnabled(true);
               this.charsetField.setText(profile.getCharset());
               return;
            }

            this.strictBox.setSelected(false);
            this.localRootField.setText("");
            this.localRootField.setEnabled(false);
            this.localRootBrowseButton.setEnabled(false);
            this.charsetField.setEnabled(false);
            this.charsetField.setText("");
            return;
         }

         // Non-sftp sites cannot edit the user settings, which clearUserSettings has already
         // emptied.
         this.setUserSettingsEnabled(false);
      }

      this.setPassphraseEnabled(true);
   }

   /**
    * The passphrase is editable only when enabled is true and hiddenBox is unchecked. Whenever the
    * field ends up disabled, its text is cleared, so a hidden site never shows a remote root.
    */
   private void setPassphraseEnabled(boolean enabled) {
      int state = AppContext2.state;
      boolean selected = this.hiddenBox.isSelected();
      if (state == 0) {
         // For example, enabled true with hidden checked gives false, so the field is disabled and
         // emptied.
         selected = !selected && enabled;
      }

      this.passphraseField.setEnabled(selected);
      if (state == 0) {
         if (this.passphraseField.isEnabled()) {
            return;
         }
      }

      // Reached only when the field is disabled (or when state is nonzero).
      this.passphraseField.setText("");
   }

   /**
    * A not-connected profile selects strings[39]; otherwise the profile's encoding text is
    * selected in protocolCombo. Setting the selection fires the combo's listeners before the
    * fields are filled.
    */
   private void showConnectionSettings(SiteProfile profile) {
      int state = AppContext2.state;
      String protocol;
      if (state == 0) {
         // The connected flag decides whether the stored encoding is shown or replaced by the
         // no-connection item.
         if (!profile.isConnected()) {
            protocol = strings[39];
         } else {
            protocol = profile.getEncoding();
         }
      } else {
         protocol = profile.getEncoding();
      }

      // A text that is not among the combo items leaves the previous selection, and the test below
      // then uses that selection.
      this.protocolCombo.setSelectedItem(protocol);
      if (state == 0) {
         // The connection fields map to differently named profile fields: username to proxy type,
         // password to key file, directory to cert file. The timeout field ends with the profile's
         // numeric timeout.
         if (!this.protocolCombo.getSelectedItem().equals(strings[39])) {
            this.initialDirField.setText(profile.getInitialDir());
            this.timeoutField.setText(profile.getKeyFile());
            this.usernameField.setText(profile.getProxyType());
            this.passwordField.setText(profile.getKeyFile());
            this.timeoutField.setText(Integer.toString(profile.getTimeout()));
            this.directoryField.setText(profile.getCertFile());
            this.setConnectionFieldsEnabled(true);
            if (this.selectedEntry == null) {
               return;
            }

            this.selectedEntry.setConnected(true);
            return;
         }

         // The no-connection item locks and empties the fields and marks the entry not connected.
         this.setConnectionFieldsEnabled(false);
         this.clearConnectionFields();
      }

      if (state == 0) {
         if (this.selectedEntry == null) {
            return;
         }
      }

      this.selectedEntry.setConnected(false);
   }

   /**
    * Does nothing when the connection group is hidden, because its fields were never created.
    */
   private void setConnectionFieldsEnabled(boolean enabled) {
      if (AppContext2.state == 0) {
         if (!this.owner.isConnectionVisible()) {
            return;
         }

         this.initialDirField.setEnabled(enabled);
         this.timeoutField.setEnabled(enabled);
         this.usernameField.setEnabled(enabled);
         this.passwordField.setEnabled(enabled);
      }

      this.directoryField.setEnabled(enabled);
   }

   /**
    * Empties all five connection fields without changing their enabled state.
    */
   private void clearConnectionFields() {
      this.initialDirField.setText("");
      this.timeoutField.setText("");
      this.usernameField.setText("");
      this.passwordField.setText("");
      this.directoryField.setText("");
   }

   /**
    * Leaves resumeBox and enabled states as they are.
    */
   private void clearUserSettings() {
      this.retryBox.setSelected(false);
      this.strictBox.setSelected(false);
      this.localRootField.setText("");
      this.charsetField.setText("");
   }

   /**
    * Enables or disables the site fields. Host and port also require isHostEditable(), the type
    * combo isConnectionTypeEditable(), the passive box isPassiveModeEditable() and the secure box
    * isSecureEditable(), so enabled true cannot unlock a field the owner locked. Optional groups
    * are touched only when visible.
    */
   private void setFieldsEnabled(boolean enabled) {
      int state = AppContext2.state;
      boolean value = enabled;
      if (state == 0) {
         value = value && this.owner.isHostEditable();
      }

      this.hostField.setEnabled(value);
      value = enabled;
      if (state == 0) {
         value = value && this.owner.isHostEditable();
      }

      this.portField.setEnabled(value);
      // The remote dir and passphrase take enabled as is. A later setPassphraseEnabled call can
      // still lock the passphrase because of hiddenBox.
      this.remoteDirField.setEnabled(enabled);
      this.passphraseField.setEnabled(enabled);
      value = enabled;
      if (state == 0) {
         value = value && this.owner.isConnectionTypeEditable();
      }

      this.connectionTypeCombo.setEnabled(value);
      value = enabled;
      if (state == 0) {
         value = value && this.owner.isPassiveModeEditable();
      }

      this.passiveModeBox.setEnabled(value);
      value = enabled;
      if (state == 0) {
         value = value && this.owner.isSecureEditable();
      }

      this.secureBox.setEnabled(value);
      // Each optional group is touched only when its owner flag shows it, matching the guards used
      // when building.
      boolean flag = this.owner.isMirrorVisible();
      if (state == 0) {
         if (flag) {
            this.mirrorField.setEnabled(enabled);
            this.mirrorBrowseButton.setEnabled(enabled);
         }

         flag = this.owner.isMirrorPathVisible();
      }

      if (state == 0) {
         if (flag) {
            this.mirrorPathField.setEnabled(enabled);
         }

         flag = this.owner.isTunnelVisible();
      }

      if (state == 0) {
         if (flag) {
            this.tunnelBox.setEnabled(enabled);
            this.tunnelHostField.setEnabled(enabled);
            this.tunnelBrowseButton.setEnabled(enabled);
         }

         flag = this.owner.isConnectionVisible();
      }

      if (state == 0) {
         if (flag) {
            this.protocolCombo.setEnabled(enabled);
         }

         flag = this.owner.isUserPanelVisible();
      }

      // The user settings follow only when the user group is visible.
      if (!flag) {
         return;
      }

      this.setUserSettingsEnabled(enabled);
   }

   /**
    * Empties the site texts and resets optional groups that are shown: tunnel off, protocol set to
    * strings[39], user checkboxes off. It does not touch the port, hiddenBox, resumeBox or
    * selectedEntry.
    */
   private void resetFields() {
      int state = AppContext2.state;
      String empty = "";
      this.hostField.setText(empty);
      this.remoteDirField.setText(empty);
      this.passphraseField.setText(empty);
      boolean flag = this.owner.isMirrorVisible();
      if (state == 0) {
         if (flag) {
            this.mirrorField.setText(empty);
         }

         flag = this.owner.isMirrorPathVisible();
      }

      if (state == 0) {
         if (flag) {
            this.mirrorPathField.setText(empty);
         }

         flag = this.owner.isTunnelVisible();
      }

      if (state == 0) {
         if (flag) {
            this.tunnelHostField.setText(empty);
            this.tunnelBox.setSelected(false);
         }

         flag = this.owner.isConnectionVisible();
      }

      if (state == 0) {
         if (flag) {
            // Selecting the no-connection item fires the combo listeners; the fields are then
            // emptied here as well.
            this.protocolCombo.setSelectedItem(strings[39]);
            this.initialDirField.setText(empty);
            this.timeoutField.setText(empty);
            this.usernameField.setText(empty);
            this.passwordField.setText(empty);
            this.directoryField.setText(empty);
         }

         flag = this.owner.isUserPanelVisible();
      }

      if (state == 0) {
         if (flag) {
            this.retryBox.setSelected(false);
            this.strictBox.setSelected(false);
            this.localRootField.setText(empty);
            this.charsetField.setText(empty);
         }

         flag = this.owner.isCredentialsTabVisible();
      }

      // The credentials reset applies only when that tab is shown.
      if (!flag) {
         return;
      }

      // The remote path field gets the shared blankText value, not a literal empty string.
      this.remotePathField.setText(blankText);
   }

   /**
    * Toggles all five user-panel inputs together, without changing their values.
    */
   private void setUserSettingsEnabled(boolean enabled) {
      this.retryBox.setEnabled(enabled);
      this.strictBox.setEnabled(enabled);
      this.localRootBrowseButton.setEnabled(enabled);
      this.localRootField.setEnabled(enabled);
      this.charsetField.setEnabled(enabled);
   }

   /**
    * Can be the empty SiteProfile from buildLayout when no site has been selected.
    */
   public SiteProfile getSelectedEntry() {
      return this.selectedEntry;
   }

   /** Keeps the form's changes: the selected site takes them and the site file is written. */
   public void saveChanges() {
      this.saveSelectedEntry();
      // Write errors are printed and shown in a message dialog prefixed with strings[48].
      // selectedEntry keeps the new values even when the write fails.
      try {
         this.siteStorage.save();
      } catch (Exception ex) {
         ex.printStackTrace();
         JOptionPane.showMessageDialog(this.dialog, this.owner.localize(strings[48]) + " " + ex.getMessage());
      }
   }

   /**
    * Copies every control into selectedEntry using the same field pairs as showProfile, each
    * optional group guarded by its owner flag. For an entry whose name was strings[55], it
    * compares against a snapshot taken before copying. If something changed and the protocol is
    * sftp or ftps, it renames the entry to host plus port and copies allowed types and transfer
    * mode from a stored site with that name. Any exception is printed and the method returns,
    * leaving the entry partly updated.
    */
   public void saveSelectedEntry() {
      int state = AppContext2.state;

      try {
         // original stays null unless the entry's name equals strings[55], and the rename logic at
         // the end runs only when a snapshot exists.
         SiteProfile original = null;
         SiteProfile current = this.selectedEntry;
         copied: {
            if (state == 0) {
               if (current == null) {
                  this.selectedEntry = new SiteProfile();
                  break copied;
               }

               current = this.selectedEntry;
            }

            if (state == 0) {
               // The snapshot is a copy taken before any setter runs, so matches() below compares
               // old and new values.
               if (current.getName().equals(strings[55])) {
                  original = new SiteProfile(this.selectedEntry);
               }
            } else {
               original = current;
            }
         }

         this.selectedEntry.setHost(this.hostField.getText());

         // A port that is not an integer, such as an empty field, is stored as 0.
         try {
            this.selectedEntry.setPort(Integer.parseInt(this.portField.getText()));
         } catch (Exception e) {
            this.selectedEntry.setPort(0);
         }

         // The reverse of showProfile: remoteDirField goes to username, passiveModeBox to
         // anonymous, secureBox to passive mode.
         this.selectedEntry.setUsername(this.remoteDirField.getText());
         this.selectedEntry.setAnonymous(this.passiveModeBox.isSelected());
         this.selectedEntry.setPassiveMode(this.secureBox.isSelected());
         boolean flag = this.owner.isMirrorVisible();
         if (state == 0) {
            if (flag) {
               this.selectedEntry.setMirror(this.mirrorField.getText());
            }

            flag = this.owner.isMirrorPathVisible();
         }

         if (state == 0) {
            if (flag) {
               this.selectedEntry.setMirrorPath(this.mirrorPathField.getText());
            }

            flag = this.owner.isTunnelVisible();
         }

         if (flag) {
            this.selectedEntry.setTunnel(this.tunnelBox.isSelected());
            this.selectedEntry.setTunnelHost(this.tunnelHostField.getText());
         }

         // With hiddenBox checked, this value is overwritten with an empty remote root near the
         // end.
         this.selectedEntry.setRemoteRoot(new String(this.passphraseField.getPassword()));
         String protocol = (String) this.protocolLabels.get(this.connectionTypeCombo.getSelectedItem());
         this.selectedEntry.setProtocol(protocol);
         // Stores the security mode constant's text; showProfile turns it back with
         // SecurityMode.modeFor.
         this.selectedEntry.setProxyPassword(this.securityModeCombo.getSelectedItem().toString());
         // Seconds back to milliseconds, so a spinner showing 30 saves 30000.
         this.selectedEntry.setConnectTimeout(this.connectTimeoutSpinner.getLongValue() * 1000L);
         this.selectedEntry.setReadTimeout(this.readTimeoutSpinner.getLongValue() * 1000L);
         this.selectedEntry.setUseProxy(this.useProxyBox.isSelected());
         this.selectedEntry.setSshKey(this.sshKeyField.getText());
         // The interval spinner's value is saved as text in the passphrase field; showProfile
         // parses it back with Long.
         this.selectedEntry.setPassphrase(this.intervalSpinner.getValue().toString());
         this.selectedEntry.setTrustAll(this.trustAllBox.isSelected());
         if (state == 0) {
            if (this.owner.isConnectionVisible()) {
               // The encoding stores protocolCombo's item text. Anything other than strings[39]
               // marks the entry connected and saves the connection fields.
               this.selectedEntry.setEncoding((String) this.protocolCombo.getSelectedItem());
               if (!this.protocolCombo.getSelectedItem().equals(strings[39])) {
                  this.selectedEntry.setConnected(true);
                  this.selectedEntry.setInitialDir(this.initialDirField.getText());
                  // Stays -1 when the timeout text is not an integer, for example empty.
                  int timeout = -1;

                  try {
                     timeout = Integer.parseInt(this.timeoutField.getText());
                  } catch (Exception e) {
                  }

                  this.selectedEntry.setTimeout(timeout);
                  // The connection fields go to differently named profile fields, mirroring
                  // showConnectionSettings.
                  this.selectedEntry.setProxyType(this.usernameField.getText());
                  this.selectedEntry.setKeyFile(new String(this.passwordField.getPassword()));
                  this.selectedEntry.setCertFile(this.directoryField.getText());
               } else {
                  this.selectedEntry.setConnected(false);
               }
            } else {
               this.selectedEntry.setConnected(false);
            }
         } else {
            this.selectedEntry.setConnected(false);
         }

         if (state == 0) {
            if (this.owner.isUserPanelVisible()) {
               // setDebug records whether the user group was visible. The sftp values are copied
               // only for sftp, and other protocols get strict, retry, local root and charset
               // reset.
               this.selectedEntry.setDebug(true);
               if (this.selectedEntry.getProtocol().equals("sftp")) {
                  this.selectedEntry.setStrict(this.strictBox.isSelected());
                  this.selectedEntry.setRetry(this.retryBox.isSelected());
                  this.selectedEntry.setResume(this.resumeBox.isSelected());
                  this.selectedEntry.setLocalRoot(this.localRootField.getText());
                  this.selectedEntry.setCharset(new String(this.charsetField.getPassword()));
               } else {
                  // resumeBox is not reset for non-sftp protocols and keeps its previous stored
                  // value.
                  this.selectedEntry.setStrict(false);
                  this.selectedEntry.setRetry(false);
                  this.selectedEntry.setLocalRoot("");
                  this.selectedEntry.setCharset("");
               }
            } else {
               this.selectedEntry.setDebug(false);
            }
         } else {
            this.selectedEntry.setDebug(false);
         }

         // Only ftp, ftps and ftps-implicit save a transfer mode; for other protocols the flag
         // moves straight on to the options group.
         flag = this.owner.isTransferModeVisible();
         if (state == 0) {
            if (flag) {
               String entryProtocol = this.selectedEntry.getProtocol();
               if (!entryProtocol.equals("ftp") && !entryProtocol.equals("ftps") && !entryProtocol.equals("ftps-implicit")) {
                  flag = this.owner.isOptionsVisible();
               } else {
                  // The mode text is stored as the profile's password. strings[53] means binary,
                  // strings[54] means ignore case with UTF-8, and strings[52] clears all three
                  // flags.
                  String mode = this.transferModeCombo.getSelectedItem().toString();
                  this.selectedEntry.setPassword(mode);
                  if (mode.equals(strings[53])) {
                     this.selectedEntry.setIgnoreCase(false);
                     this.selectedEntry.setUtf8(false);
                     this.selectedEntry.setBinaryMode(true);
                  } else if (mode.equals(strings[54])) {
                     this.selectedEntry.setBinaryMode(false);
                     this.selectedEntry.setIgnoreCase(true);
                     this.selectedEntry.setUtf8(true);
                  } else if (mode.equals(strings[52])) {
                     this.selectedEntry.setBinaryMode(false);
                     this.selectedEntry.setIgnoreCase(false);
                     this.selectedEntry.setUtf8(false);
                  }

                  flag = this.owner.isOptionsVisible();
               }
            } else {
               flag = this.owner.isOptionsVisible();
            }
         }

         if (state == 0) {
            if (flag) {
               // The options checkboxes are saved only when their group was built, because they
               // are laid out only then.
               this.selectedEntry.setCompressed(this.compressedBox.isSelected());
               this.selectedEntry.setAscii(this.asciiBox.isSelected());
            }

            flag = this.owner.isAdvancedVisible();
         }

         if (state == 0) {
            if (flag) {
               this.selectedEntry.setVerbose(this.verboseBox.isSelected());
            }

            flag = this.owner.isCredentialsTabVisible();
         }

         if (state == 0) {
            if (flag) {
               this.selectedEntry.setAutoConnect(this.autoConnectBox.isSelected());
               // Keep-alive is on exactly when the proxy host text is not empty.
               String proxyHost = this.proxyHostField.getText();
               if (proxyHost == null) {
                  this.selectedEntry.setKeepAlive(false);
               } else if (proxyHost.length() > 0) {
                  this.selectedEntry.setKeepAlive(true);
               } else {
                  this.selectedEntry.setKeepAlive(false);
               }

               this.selectedEntry.setProxyHost(this.proxyHostField.getText());
               this.selectedEntry.setProxyUser(new String(this.proxyUserField.getPassword()));
               // Secure-only is on exactly when the label text is not empty.
               String label = this.labelField.getText();
               if (label == null) {
                  this.selectedEntry.setSecureOnly(false);
               } else if (label.length() > 0) {
                  this.selectedEntry.setSecureOnly(true);
               } else {
                  this.selectedEntry.setSecureOnly(false);
               }

               this.selectedEntry.setLabel(this.labelField.getText());
               this.selectedEntry.setSslEnabled(this.sslEnabledBox.isSelected());
               // Caching is on exactly when the remote path text is not empty.
               String remotePath = this.remotePathField.getText();
               if (remotePath == null) {
                  this.selectedEntry.setCacheEnabled(false);
               } else if (remotePath.length() > 0) {
                  this.selectedEntry.setCacheEnabled(true);
               } else {
                  this.selectedEntry.setCacheEnabled(false);
               }

               this.selectedEntry.setRemotePath(remotePath);
            }

            flag = this.owner.isOptionsTabVisible();
         }

         if (state == 0) {
            if (flag) {
               // The options tab copies its own controls into the same profile; it exists whenever
               // this flag is true.
               this.optionsTab.saveProfile(this.selectedEntry);
            }

            flag = this.owner.isKeyEnabled();
         }

         if (state == 0) {
            if (flag) {
               this.selectedEntry.setEnabled(this.enabledBox.isSelected());
               this.selectedEntry.setComment(this.commentField.getText());
               this.selectedEntry.setNotes(new String(this.notesField.getPassword()));
            }

            flag = this.hiddenBox.isSelected();
         }

         // A hidden site drops its remote root, matching setPassphraseEnabled, which empties the
         // field.
         if (flag) {
            this.selectedEntry.setRemoteRoot("");
         }

         this.selectedEntry.setHidden(this.hiddenBox.isSelected());
         // Without a snapshot the method ends here, so only entries named strings[55] can be
         // renamed.
         if (state == 0) {
            if (original == null) {
               return;
            }
         }

         // No change since the snapshot means nothing to rename.
         boolean same = original.matches(this.selectedEntry);
         String key;
         keyed: {
            if (state == 0) {
               if (same) {
                  return;
               }

               // Only sftp and ftps entries are renamed; any other protocol returns.
               same = this.selectedEntry.getProtocol().equals("sftp");
            }

            if (!same) {
               key = this.selectedEntry.getProtocol();
               if (state != 0) {
                  break keyed;
               }

               if (!key.equals("ftps")) {
                  return;
               }
            }

            // The new name joins host and port with nothing between them, so host "srv" and port
            // 22 give "srv22".
            key = this.selectedEntry.getHost() + "" + this.selectedEntry.getPort();
         }

         // Looks up a stored site by the new name before renaming, so that settings are inherited
         // from it.
         SiteProfile existing = this.siteStorage.find(key);
         this.selectedEntry.setName(key);
         SiteProfile target = existing;
         if (state == 0) {
            if (target != null) {
               // Inherits the stored site's allowed types and transfer mode.
               this.selectedEntry.parseAllowedTypes(existing.getAllowedTypesText());
               this.selectedEntry.setTransferMode(existing.getTransferMode());
               return;
            }

            // With no stored site of that name, allowed types are parsed from empty text and the
            // transfer mode is cleared on the entry itself.
            this.selectedEntry.parseAllowedTypes("");
            target = this.selectedEntry;
         }

         // Reached only when no stored site matched, because the match case returns above.
         target.setTransferMode((CertificateInfo) null);
      } catch (Exception e) {
         // Errors are only printed; unlike saveChanges, no dialog is shown.
         e.printStackTrace();
      }
   }

   /**
    * Shows the user panel only when the owner allows it and the connection-type selection is the
    * sftp label; otherwise it hides it.
    */
   private void updateUserPanelVisibility() {
      int state = AppContext2.state;
      JPanel panel = this;
      if (state == 0) {
         if (this.userPanel == null) {
            return;
         }

         if (this.owner.isUserPanelVisible()) {
            if (this.connectionTypeCombo.getSelectedItem().equals(strings[25] + "sftp")) {
               this.userPanel.setVisible(true);
               return;
            }
         }

         panel = this.userPanel;
      }

      panel.setVisible(false);
   }

   /**
    * Replaces the edited entry without loading it into the controls; showProfile is the path that
    * does both.
    */
   public void setSelectedEntry(SiteProfile profile) {
      this.selectedEntry = profile;
   }

   /**
    * Posts RefreshTask to the event queue, so it runs after the current event handler returns.
    */
   public void refreshTree() {
      SwingUtilities.invokeLater(new RefreshTask(this));
   }

   /**
    * These package-level static accessors expose private controls and actions to other classes in
    * the package that hold a reference to this panel.
    */
   static JCheckBox getHiddenBox(SettingsPanel panel) {
      return panel.hiddenBox;
   }

   static JPasswordField getPassphraseField(SettingsPanel panel) {
      return panel.passphraseField;
   }

   static JFileChooser getCommentFileChooser(SettingsPanel panel) {
      return panel.commentFileChooser;
   }

   static JTextField getCommentField(SettingsPanel panel) {
      return panel.commentField;
   }

   static JLabel getCommentLabel(SettingsPanel panel) {
      return panel.commentLabel;
   }

   static JButton getCommentBrowseButton(SettingsPanel panel) {
      return panel.commentBrowseButton;
   }

   static JLabel getNotesLabel(SettingsPanel panel) {
      return panel.notesLabel;
   }

   static JPasswordField getNotesField(SettingsPanel panel) {
      return panel.notesField;
   }

   static JFileChooser getProxyHostChooser(SettingsPanel panel) {
      return panel.proxyHostChooser;
   }

   static JTextField getProxyHostField(SettingsPanel panel) {
      return panel.proxyHostField;
   }

   static JFileChooser getLabelChooser(SettingsPanel panel) {
      return panel.labelChooser;
   }

   static JTextField getLabelField(SettingsPanel panel) {
      return panel.labelField;
   }

   static JButton getLabelBrowseButton(SettingsPanel panel) {
      return panel.labelBrowseButton;
   }

   static JButton getProxyHostBrowseButton(SettingsPanel panel) {
      return panel.proxyHostBrowseButton;
   }

   static JLabel getLabelLabel(SettingsPanel panel) {
      return panel.labelLabel;
   }

   static JLabel getProxyHostLabel(SettingsPanel panel) {
      return panel.proxyHostLabel;
   }

   static JPasswordField getProxyUserField(SettingsPanel panel) {
      return panel.proxyUserField;
   }

   static JLabel getProxyUserLabel(SettingsPanel panel) {
      return panel.proxyUserLabel;
   }

   static JLabel getRemotePathLabel(SettingsPanel panel) {
      return panel.remotePathLabel;
   }

   static JTextField getRemotePathField(SettingsPanel panel) {
      return panel.remotePathField;
   }

   static JCheckBox getSslEnabledBox(SettingsPanel panel) {
      return panel.sslEnabledBox;
   }

   static JTextField getLocalRootField(SettingsPanel panel) {
      return panel.localRootField;
   }

   /**
    * Toggles only the local root, its browse button and the charset field.
    */
   static void setUserFields(SettingsPanel panel, boolean enabled) {
      panel.setLocalRootEnabled(enabled);
   }

   /**
    * Forwards a tree selection event to the private handler with the same flow as a direct call.
    */
   static void onTreeSelection(SettingsPanel panel, TreeSelectionEvent event) {
      panel.handleTreeSelection(event);
   }

   static SiteStorage getSiteStorage(SettingsPanel panel) {
      return panel.siteStorage;
   }

   /**
    * Sets initialSelection and returns the same value.
    */
   static boolean setUpdating(SettingsPanel panel, boolean updating) {
      panel.initialSelection = updating;
      return updating;
   }

   /**
    * Enables or disables the site fields, with the owner's editability flags still applied.
    */
   static void setFields(SettingsPanel panel, boolean enabled) {
      panel.setFieldsEnabled(enabled);
   }

   static void setProxyFields(SettingsPanel panel, boolean enabled) {
      panel.setConnectionFieldsEnabled(enabled);
   }

   /**
    * The same reset as clear(), reachable without a public reference.
    */
   static void clearFields(SettingsPanel panel) {
      panel.resetFields();
   }

   static JTextField getPortField(SettingsPanel panel) {
      return panel.portField;
   }

   static JPanel getUserPanel(SettingsPanel panel) {
      return panel.userPanel;
   }

   static JPanel getTransferModePanel(SettingsPanel panel) {
      return panel.transferModePanel;
   }

   /**
    * Reapplies the protocolCombo rules, enabling or clearing the connection fields.
    */
   static void updateSelection(SettingsPanel panel) {
      panel.updateProtocolFields();
   }

   static JCheckBox getTunnelBox(SettingsPanel panel) {
      return panel.tunnelBox;
   }

   static JTextField getTunnelHostField(SettingsPanel panel) {
      return panel.tunnelHostField;
   }

   static JButton getTunnelBrowseButton(SettingsPanel panel) {
      return panel.tunnelBrowseButton;
   }

   /**
    * Gives package code the owner that supplies colours, texts and visibility flags.
    */
   static AppContext2 getOwner(SettingsPanel panel) {
      return panel.owner;
   }

   static JTextField getMirrorField(SettingsPanel panel) {
      return panel.mirrorField;
   }

   static JCheckBox getPassiveModeBox(SettingsPanel panel) {
      return panel.passiveModeBox;
   }

   static JTextField getSshKeyField(SettingsPanel panel) {
      return panel.sshKeyField;
   }

   static LongSpinner getIntervalSpinner(SettingsPanel panel) {
      return panel.intervalSpinner;
   }

   static JTextField getHostField(SettingsPanel panel) {
      return panel.hostField;
   }

   /**
    * A one-character input has that character XORed with 122 before decodeChars runs; longer
    * inputs pass through unchanged.
    */
   private static char[] toChars(String str) {
      char[] data = str.toCharArray();
      // Only length-one arrays are changed. Both steps work on the array from toCharArray, so the
      // input string is not affected.
      if (data.length == 1) {
         data[0] ^= 122;
      }

      return data;
   }

   // Decodes an obfuscated string constant with a repeating five-byte XOR key.
   private static String decodeChars(char[] data) {
      // Changes the given array in place, XORing each character with the key chosen by its
      // position modulo 5; position 7, for example, uses the third key, 32.
      int l = data.length;

      for (int i = 0; l > i; ++i) {
         char[] chars = data;
         int index = i;
         int c = data[i];
         int key;
         // The key sequence repeats every five characters, so positions 0, 5 and 10 use 118.
         switch (i % 5) {
         case 0:
            key = 118;
            break;
         case 1:
            key = 76;
            break;
         case 2:
            key = 32;
            break;
         case 3:
            key = 95;
            break;
         default:
            key = 122;
         }

         chars[index] = (char) (c ^ key);
      }

      // intern() makes equal results share one String instance.
      return (new String(data)).intern();
   }

   static {
      // Every custom tab label gets these fixed dimensions, 100 by 18 pixels.
      tabLabelWidth = 100;
      tabLabelHeight = 18;
      // Decoded at class load and written into remotePathField by resetFields.
      blankText = decodeChars(toChars(""));
   }
}
