/*
 * Builds a modal-style settings dialog with tabs for start mode and theme, for a configuration
 * file path and, when the context enables advanced features, for login credentials, then decides
 * which configuration file the program starts from. The constructor loads Settings first, and each
 * tab seeds its controls from stored SettingKey values. Listener objects receive the dialog
 * itself, and static package helpers expose its private save, close, context and pending-name
 * members. save writes the chosen mode, theme and directory back into Settings, and resolveFile
 * reads the same keys to return a local file, a default config file, or one fetched over a session
 * opened with stored credentials. All texts come from a static table decoded once at class load.
 */
package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.auth.Credentials;
import com.elrorio.ftpapplet.auth.FileFetcher;
import com.elrorio.ftpapplet.auth.Resolver;
import com.elrorio.ftpapplet.auth.Session;
import com.elrorio.ftpapplet.config.SettingKey;
import com.elrorio.ftpapplet.config.Settings;
import com.elrorio.ftpapplet.site.ConfigLocator;
import com.elrorio.ftpapplet.site.FileStream;
import com.elrorio.ftpapplet.site.StringCipher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Instances share the static text table and dimensions; each dialog owns its own controls, all
 * created during construction.
 */
public class SettingsDialog extends JDialog implements ItemListener {
    /**
     * Path used for the directory setting; stays null until save sees non-empty text in the file
     * field or a helper sets it, and once set it overrides the stored directory on every later
     * save.
     */
    private String pendingName = null;
    /**
     * Kept from createFilePanel so save can read the path typed into the file tab.
     */
    private JTextField fileField;
    /**
     * Filled once by the static block; entries are looked up by fixed index throughout, either
     * shown as-is or passed through context.translate.
     */
    private static final String[] strings;

    /**
     * The three mode combo entries; save maps the second to MODE_FILE, the third to MODE_OTHER and
     * anything else to no stored mode.
     */
    protected final static String comboItemOne;
    protected final static String comboItemTwo;
    protected final static String comboItemThree;
    static {
        // Each entry is decoded once at class load and interned, so every dialog shares the same
        // instances.
        comboItemOne = decode("").intern();
        comboItemTwo = decode("").intern();
        comboItemThree = decode("").intern();

        // Size 28 fixes the valid indices at 0 to 27; any lookup outside that range throws
        // ArrayIndexOutOfBoundsException.
        String[] tmp = new String[28];
        String _tmp0 = decode("").intern();
        tmp[0] = _tmp0;
        String _tmp1 = decode("").intern();
        tmp[1] = _tmp1;
        String _tmp2 = decode("").intern();
        tmp[2] = _tmp2;
        String _tmp3 = decode("").intern();
        tmp[3] = _tmp3;
        String _tmp4 = decode("").intern();
        tmp[4] = _tmp4;
        String _tmp5 = decode("").intern();
        tmp[5] = _tmp5;
        String _tmp6 = decode("").intern();
        tmp[6] = _tmp6;
        String _tmp7 = decode("").intern();
        tmp[7] = _tmp7;
        String _tmp8 = decode("").intern();
        tmp[8] = _tmp8;
        String _tmp9 = decode("").intern();
        tmp[9] = _tmp9;
        String _tmp10 = decode("").intern();
        tmp[10] = _tmp10;
        String _tmp11 = decode("").intern();
        tmp[11] = _tmp11;
        String _tmp12 = decode("").intern();
        tmp[12] = _tmp12;
        String _tmp13 = decode("").intern();
        tmp[13] = _tmp13;
        String _tmp14 = decode("").intern();
        tmp[14] = _tmp14;
        String _tmp15 = decode("").intern();
        tmp[15] = _tmp15;
        String _tmp16 = decode("").intern();
        tmp[16] = _tmp16;
        String _tmp17 = decode("").intern();
        tmp[17] = _tmp17;
        String _tmp18 = decode("").intern();
        tmp[18] = _tmp18;
        String _tmp19 = decode("").intern();
        tmp[19] = _tmp19;
        String _tmp20 = decode("").intern();
        tmp[20] = _tmp20;
        String _tmp21 = decode("").intern();
        tmp[21] = _tmp21;
        String _tmp22 = decode("").intern();
        tmp[22] = _tmp22;
        String _tmp23 = decode("").intern();
        tmp[23] = _tmp23;
        String _tmp24 = decode("").intern();
        tmp[24] = _tmp24;
        String _tmp25 = decode("").intern();
        tmp[25] = _tmp25;
        String _tmp26 = decode("").intern();
        tmp[26] = _tmp26;
        String _tmp27 = decode("").intern();
        tmp[27] = _tmp27;
        // Published only after every slot is filled, so the final field never holds a partly built
        // array.
        strings = tmp;
    }

    /**
     * Supplies translation, background colour, main frame, start path and the advanced-feature
     * flag used by every panel.
     */
    private AppContext2 context;
    private JLabel modeLabel;
    private JComboBox modeCombo;
    private JLabel themeLabel;
    private JComboBox themeCombo;
    private JButton applyButton;
    private JTabbedPane tabbedPane;
    /**
     * Static and shared by all dialogs; used for setSize and as the width of filler areas that
     * keep each tab as wide as the dialog.
     */
    private static int dialogWidth = 500;
    private static int dialogHeight = 270;

    /**
     * Settings.load() must run before initTabs because every panel seeds its controls from
     * Settings values.
     */
    public SettingsDialog(AppContext2 context, JFrame parent) {
        // The title uses the parameter, since super must be called before the context field can be
        // assigned.
        super(parent, context.translate(strings[21]));
        this.context = context;
        //PREPARE SETTINGS
        Settings.load();
        //INIT TABS
        initTabs();
    }

    /**
     * Recentres on the main frame on each show, as the frame's position can differ from when the
     * dialog was built.
     */
    public void showDialog(){
        setLocationRelativeTo(context.getMainFrame());
        setVisible(true);
    }

    /**
     * Also creates modeCombo and applyButton, which populateModes and createFilePanel read, so it
     * must run before both.
     */
    private JPanel createGeneralPanel() {
        JPanel result = new JPanel();
        result.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        result.setBackground(context.getBackground());
        //MODE
        modeLabel = new JLabel(context.translate(strings[0]));
        modeLabel.setPreferredSize(new Dimension(75, 25));
        modeLabel.setHorizontalAlignment(JLabel.CENTER);
        modeLabel.setVerticalAlignment(JLabel.CENTER);

        // Left empty here; populateModes adds its entries after all tabs are built.
        modeCombo = new JComboBox();
        modeCombo.setPreferredSize(new Dimension(150, 25));
        //THEME
        themeLabel = new JLabel(context.translate(strings[7]));
        themeLabel.setPreferredSize(new Dimension(75, 25));
        themeLabel.setHorizontalAlignment(JLabel.CENTER);
        themeLabel.setVerticalAlignment(JLabel.CENTER);
        themeCombo = new JComboBox();
        // The four fixed entries come first, so the first of them, strings[5], is also the
        // fallback selection; installed look-and-feel names are appended after them.
        themeCombo.addItem(strings[5]);
        themeCombo.addItem(strings[4]);
        themeCombo.addItem(strings[3]);
        themeCombo.addItem(strings[2]);
        UIManager.LookAndFeelInfo looks[] = UIManager.getInstalledLookAndFeels();
        for (int i = 0; i < looks.length; i++) {
            themeCombo.addItem(looks[i].getName());
        }
        themeCombo.setPreferredSize(new Dimension(150, 25));
        // For a non-editable JComboBox, setSelectedItem ignores a value not in the list, so an
        // unknown stored theme leaves the first entry selected.
        if (Settings.get(SettingKey.LOOK_AND_FEEL) != null) {
            themeCombo.setSelectedItem(Settings.get(SettingKey.LOOK_AND_FEEL));
        } else {
            themeCombo.setSelectedItem(strings[5]);
        }

        result.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every cell, so fields such as gridwidth keep their
        // last value until changed.
        c.fill = GridBagConstraints.HORIZONTAL;
        //mode label
        c.gridx = 0;
        c.gridy = 0;
        result.add(modeLabel, c);
        //mode combo
        c.gridx = 1;
        c.gridy = 0;
        result.add(modeCombo, c);
        //theme label
        c.gridx = 2;
        c.gridy = 0;
        result.add(themeLabel, c);
        //theme mode combo
        c.gridx = 3;
        c.gridy = 0;
        result.add(themeCombo, c);
        //fill lower part of the panel
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 4;
        // Spanning all four columns, this rigid area gives the tab a fixed 135-pixel body height.
        result.add(Box.createRigidArea(new Dimension(1, 135)), c);
        //separator
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 4;
        result.add(new JSeparator(JSeparator.HORIZONTAL), c);
        //OK and cancel buttons
        applyButton = new JButton(context.translate(strings[6]));
        applyButton.addActionListener(new ConfirmListener(this));
        JButton cancelButton = new JButton(context.translate(strings[1]));
        // Cancel copies apply's preferred size so both match; the file tab reuses the same size
        // for its buttons.
        cancelButton.setPreferredSize(applyButton.getPreferredSize());
        cancelButton.addActionListener(new CancelListener(this));
        // gridwidth is still 4 from the separator row, so the button row spans all four columns.
        c.gridx = 0;
        c.gridy = 3;
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.setBackground(context.getBackground());
        buttonsPanel.add(applyButton);
        buttonsPanel.add(cancelButton);
        result.add(buttonsPanel, c);

        return result;
    }

    /**
     * Reads applyButton's preferred size, so the general panel must already exist; stores its text
     * field in fileField for save.
     */
    private JPanel createFilePanel() {
        JPanel result = new JPanel();
        result.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        result.setBackground(context.getBackground());
        result.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        //LABEL
        JLabel fileLabel = new JLabel(context.translate(strings[12]));
        fileLabel.setPreferredSize(new Dimension(75, 25));
        fileLabel.setHorizontalAlignment(JLabel.CENTER);
        fileLabel.setVerticalAlignment(JLabel.CENTER);
        //FILE CHOOSER
        gc.insets = new Insets(1, 1, 1, 1);
        gc.gridx = 0;
        gc.gridy = 0;
        // weightx values 0.05, 0.85 and 0.1 share spare width so the text field takes most of it.
        gc.weightx = 0.05;
        result.add(fileLabel, gc);

        final JFileChooser fileChooser = new JFileChooser();
        final JTextField textField = new JTextField();
        gc.gridx = 1;
        gc.gridy = 0;
        gc.weightx = 0.85;
        result.add(textField, gc);
        fileField = textField;
        // A stored directory wins; otherwise the field is prefilled only when the default config
        // file actually exists, and stays empty if not.
        String path = Settings.get(SettingKey.DIRECTORY);
        if (path != null) {
            textField.setText(Settings.get(SettingKey.DIRECTORY));
        } else {
            // Falls back to the property named by strings[15] when user.home is missing or empty;
            // the candidate is that directory, the platform separator, then
            // ConfigLocator.fileName.
            path = System.getProperty("user.home");
            if (path == null || path.equals("")) {
                path = System.getProperty(strings[15]);
            }
            File file = new File(path + File.separator + ConfigLocator.fileName);
            if (file.exists()) {
                textField.setText(file.getAbsolutePath());
            }
        }
        //BUTTON
        JButton browseButton = new JButton(context.translate(strings[16]));
        gc.gridx = 2;
        gc.gridy = 0;
        gc.weightx = 0.1;
        result.add(browseButton, gc);
        browseButton.addActionListener(new BrowseListener(this, fileChooser, textField));
        //PANEL FILLER
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 3;
        // Filler width equals dialogWidth, which keeps this tab as wide as the dialog.
        result.add(Box.createRigidArea(new Dimension(dialogWidth, 130)), gc);
        //SEPARATOR
        gc.gridx = 0;
        gc.gridy = 2;
        gc.gridwidth = 3;
        result.add(new JSeparator(JSeparator.HORIZONTAL), gc);
        //BUTTONS
        gc.gridx = 0;
        gc.gridy = 3;
        gc.gridwidth = 3;
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.setBackground(context.getBackground());
        JButton clearButton = new JButton(context.translate(strings[13]));
        clearButton.setPreferredSize(applyButton.getPreferredSize());
        clearButton.addActionListener(new ClearListener(this, textField));
        JButton closeButton = new JButton(context.translate(strings[1]));
        closeButton.setPreferredSize(applyButton.getPreferredSize());
        closeButton.addActionListener(new CloseListener(this));
        buttonsPanel.add(clearButton);
        buttonsPanel.add(closeButton);
        result.add(buttonsPanel, gc);

        return result;
    }

    /**
     * Its controls are local, so only LoginAction, which receives them, sees their live values;
     * nothing here writes them back to Settings.
     */
    private JPanel createSecurityPanel() {
        JPanel result = new JPanel();
        result.setBackground(context.getBackground());
        result.setLayout(new BoxLayout(result, BoxLayout.PAGE_AXIS));

        JPanel pnl = new JPanel();
        // Width is pinned to dialogWidth while the height keeps the panel's own preferred value.
        pnl.setPreferredSize(new Dimension(dialogWidth, pnl.getPreferredSize().height));
        pnl.setBackground(context.getBackground());
        pnl.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;

        final JCheckBox anonymousCheck = new JCheckBox(context.translate(strings[25]));
        anonymousCheck.setBackground(context.getBackground());
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.weightx = 1;
        gc.insets = new Insets(5, 5, 5, 5);
        pnl.add(anonymousCheck, gc);
        // parseBoolean yields true only for the text true in any letter case; a missing key gives
        // false.
        anonymousCheck.setSelected(Boolean.parseBoolean(Settings.get(SettingKey.ANONYMOUS)));

        JLabel userLabel = new JLabel(context.translate(strings[22]));
        userLabel.setHorizontalAlignment(JLabel.LEFT);
        userLabel.setVerticalAlignment(JLabel.CENTER);
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.weightx = 0.1;
        // These insets stay in effect for every later cell in this panel, since the constraints
        // are never reset.
        gc.insets = new Insets(1, 10, 1, 10);
        pnl.add(userLabel, gc);
        final JTextField userField = new JTextField();
        gc.gridx = 1;
        gc.gridy = 1;
        gc.weightx = 0.9;
        pnl.add(userField, gc);
        userField.setText(Settings.get(SettingKey.USERNAME));

        JLabel passLabel = new JLabel(context.translate(strings[26]));
        passLabel.setHorizontalAlignment(JLabel.LEFT);
        passLabel.setVerticalAlignment(JLabel.CENTER);
        gc.gridx = 0;
        gc.gridy = 2;
        gc.weightx = 0.1;
        pnl.add(passLabel, gc);
        final JPasswordField passField = new JPasswordField();
        gc.gridx = 1;
        gc.gridy = 2;
        gc.weightx = 0.9;
        pnl.add(passField, gc);
        // The password is held encrypted in Settings and decrypted only to fill the field.
        passField.setText(new StringCipher().decrypt(Settings.get(SettingKey.PASSWORD)));

        JPanel pnl1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnl1.setBackground(context.getBackground());
        JButton changeButton = new JButton(context.translate(strings[23]));
        changeButton.addActionListener(new PasswordListener(this));
        pnl1.add(changeButton);

        // gridwidth is still 1 from the user row, so the change button sits in the second column
        // only.
        gc.gridx = 1;
        gc.gridy = 3;
        gc.weightx = 1;
        pnl.add(pnl1, gc);

        JPanel pnl2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnl2.setBackground(context.getBackground());
        JButton loginButton = new JButton(context.translate(strings[24]));
        loginButton.addActionListener(new LoginAction(this, anonymousCheck, userField, passField));
        pnl2.add(loginButton);
        JButton resetButton = new JButton(context.translate(strings[27]));
        resetButton.addActionListener(new ResetListener(this));
        pnl2.add(resetButton);
        gc.gridx = 0;
        gc.gridy = 4;
        gc.weightx = 1;
        // This gridwidth of 2 carries over to the separator and the login and reset row below.
        gc.gridwidth = 2;
        pnl.add(Box.createRigidArea(new Dimension(dialogWidth, 55)), gc);
        gc.gridx = 0;
        gc.gridy = 5;
        pnl.add(new JSeparator(JSeparator.HORIZONTAL), gc);
        gc.gridx = 0;
        gc.gridy = 6;
        gc.weightx = 1;
        pnl.add(pnl2, gc);

        result.add(pnl);

        return result;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * Tabs are added in a fixed order, so setTabComponentAt indices 0, 1 and 2 match the general,
     * file and security panels; the third exists only when isAdvancedEnabled is true.
     */
    private void initTabs() {
        setBackground(context.getBackground());
        tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(context.getBackground());
        //general panel
        tabbedPane.addTab(null, createGeneralPanel());
        final JLabel generalPanelLabel = new JLabel(context.translate(strings[17]));
        generalPanelLabel.setHorizontalAlignment(SwingConstants.CENTER);
        tabbedPane.setTabComponentAt(0, generalPanelLabel);
        //file panel
        tabbedPane.addTab(null, createFilePanel());
        final JLabel filePanelLabel = new JLabel(context.translate(strings[19]));
        filePanelLabel.setHorizontalAlignment(SwingConstants.CENTER);
        tabbedPane.setTabComponentAt(1, filePanelLabel);
        //security panel
        if (context.isAdvancedEnabled()) {
            tabbedPane.addTab(null, createSecurityPanel());
            final JLabel secPanelLabel = new JLabel(context.translate(strings[20]));
            filePanelLabel.setHorizontalAlignment(SwingConstants.CENTER);
            tabbedPane.setTabComponentAt(2, secPanelLabel);
        }
        //populate mode combo box
        populateModes();
        //DIALOG
        setLayout(new BorderLayout());
        // The string "Center" is BorderLayout.CENTER, so the tabs fill the dialog.
        add(tabbedPane, "Center");
        // Fixed at 500 by 270 from the static fields, with resizing off so the filler-based layout
        // holds.
        setSize(dialogWidth, dialogHeight);
        setLocationRelativeTo(context.getMainFrame());
        setResizable(false);
    }

    /**
     * With no stored mode, an existing stored path is returned, a missing one gives null, and no
     * path gives ConfigLocator's default. MODE_FILE loads a SourceFile from the stored directory
     * and falls back to the default when that yields null. MODE_OTHER continues only when the
     * anonymous flag is true and fetches a file through a session; a closed session, an exception
     * while fetching, or any other mode value gives null.
     */
    public File resolveFile() {
        // Set before SourceFile.load so the static context is in place for that call.
        SourceFile.context = context;
        String path = Settings.get(SettingKey.DIRECTORY);
        String mode = Settings.get(SettingKey.MODE);
        if (mode == null) {
            if (path != null) {
                File locFile = new File(path);
                if (locFile.exists()) {
                    return locFile;
                } else {
                    return null;
                }
            } else {
                return ConfigLocator.getConfigFile();
            }
        } else {
            if (mode.equals(SettingKey.MODE_FILE)) {
                //find local file
                SourceFile sm = SourceFile.load(Settings.get(SettingKey.DIRECTORY), null);
                if (sm == null) {
                    return ConfigLocator.getConfigFile();
                }
                return sm.getFile();
            } else if (mode.equals(SettingKey.MODE_OTHER)) {
                String isAnonymous = Settings.get(SettingKey.ANONYMOUS);
                // The static flag keeps this value after the method returns, for any later
                // Resolver use.
                Resolver.anonymousMode = Boolean.parseBoolean(isAnonymous);
                if (!Resolver.anonymousMode) {
                    return null;
                }

                String password = new StringCipher().decrypt(Settings.get(SettingKey.PASSWORD));
                //connect with the stored credentials
                Session session = Resolver.resolve(new Credentials(Settings.get(SettingKey.USERNAME), password));
                if (session.isOpen()) {
                    try {
                        // Source wraps the default config file and target the session's file
                        // system, both rooted at the context start path; FileFetcher takes target
                        // first, then source.
                        FileStream source = new FileStream(context.getStartPath(), ConfigLocator.getConfigFile());
                        FileStream target = new FileStream(context.getStartPath(), session.getFileSystem());
                        FileFetcher fetcher = new FileFetcher(target, source);
                        return fetcher.fetch().getFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Reselects the label that save last stored in MainFrame.startupDirectory, so the previous
     * choice shows again; a label not in the list leaves the first entry selected.
     */
    private void populateModes() {
        modeCombo.addItem(comboItemOne);
        modeCombo.addItem(comboItemTwo);
        modeCombo.addItem(comboItemThree);
        modeCombo.setSelectedItem(MainFrame.startupDirectory);
    }

    //CLOSE DIALOG EVENT
    private void closeDialog() {
        // Only hides the dialog; it is not disposed, so its controls and pendingName survive for a
        // later showDialog.
        setVisible(false);
    }

    //SAVE
    private boolean save() {
        SERIALIZER:
        {
            FileOutputStream fout = null;
            try {
                //CHECK MODE CHANGE
                String previousMode = Settings.get(SettingKey.MODE);
                // Strips the marker held in strings[11] plus one following character before
                // comparing. Example: with a four-character marker, a ten-character stored mode
                // keeps its last five characters, and a five-character one becomes empty.
                if (previousMode != null) {
                    String markFile = strings[11];
                    if (previousMode.startsWith(markFile + "")) {
                        if (previousMode.length() > markFile.length() + 1) {
                            previousMode = previousMode.substring(markFile.length() + 1);
                        } else {
                            previousMode = "";
                        }
                    } else if (previousMode.startsWith(markFile)) {
                        if (previousMode.length() > markFile.length()) {
                            previousMode = previousMode.substring(markFile.length());
                        } else {
                            previousMode = "";
                        }
                    }
                } else {
                    // A missing mode compares as empty, matching the empty newMode produced for
                    // the first entry.
                    previousMode = "";
                }
                String theme = Settings.get(SettingKey.LOOK_AND_FEEL);
                String path = Settings.get(SettingKey.DIRECTORY);
                //fetch selected combobox items
                String newMode = (String) modeCombo.getSelectedItem();
                String newTheme = (String) themeCombo.getSelectedItem();

                // The raw combo label, not the mapped key, is kept so populateModes can reselect
                // it.
                MainFrame.startupDirectory = newMode;
                if (newMode.equals(comboItemTwo)) {
                    newMode = SettingKey.MODE_FILE;
                } else if (newMode.equals(comboItemThree)) {
                    newMode = SettingKey.MODE_OTHER;
                } else {
                    newMode = "";
                }
                //RESET EVERYTHING
                if (!fileField.getText().isEmpty()) {
                    pendingName = fileField.getText();
                }
                if (pendingName != null) {
                    path = pendingName;
                }
                // Keys are removed before being set, so an empty newMode leaves MODE absent
                // instead of stored as empty.
                Settings.remove(SettingKey.MODE);
                Settings.remove(SettingKey.LOOK_AND_FEEL);
                Settings.remove(SettingKey.DIRECTORY);
                //COMMIT CHANGES
                if (!newMode.isEmpty()) {
                    Settings.set(SettingKey.MODE, newMode);
                }
                Settings.set(SettingKey.LOOK_AND_FEEL, newTheme);
                if (path != null) {
                    Settings.set(SettingKey.DIRECTORY, path);
                } else {
                    // With neither a pending nor a stored directory, the default config file's
                    // absolute path is stored under the directory key.
                    path = SettingKey.DIRECTORY;
                    Settings.set(path, ConfigLocator.getConfigFile().getAbsolutePath());
                }
                // Example: with isSaved true and a stored theme, if the stripped previous mode and
                // the theme both equal the new ones the method falls through to false; changing
                // either returns true.
                if (Settings.current().isSaved()) {
                    if (theme != null) {
                        if (!newMode.equals(previousMode) || !newTheme.equals(theme)) {
                            return true;
                        }
                    } else {
                        if (!newMode.equals(previousMode)) {
                            return true;
                        }
                    }
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Shows strings[8] without translation, then leaves the labelled block so the
                // method returns false.
                JOptionPane.showMessageDialog(this, strings[8]);
                break SERIALIZER;
            } finally {
                try {
                    if (fout != null) {
                        fout.flush();
                        fout.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }

    public void itemStateChanged(ItemEvent itemEvent) {
        // The event source must be an ItemHandler; any other source makes this cast throw
        // ClassCastException.
        ItemHandler handler = (ItemHandler) itemEvent.getSource();
        handler.handle();
    }

    // strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // Example: index 7 gives 7 % 5 = 2 and key 71, while index 9 falls to the default key 102;
        // running the same pass twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

    /**
     * These static helpers give other classes in the package access to the private save, context,
     * close and pendingName members.
     */
    static boolean doSave(SettingsDialog dialog) {
        return dialog.save();
    }

    static AppContext2 getContext(SettingsDialog dialog) {
        return dialog.context;
    }

    static void closeFrom(SettingsDialog dialog) {
        dialog.closeDialog();
    }

    /**
     * Returns the value just assigned; it only takes effect in save when the file field is empty
     * at that time, since non-empty field text overrides it.
     */
    static String setPendingName(SettingsDialog d, String name) {
        return d.pendingName = name;
    }

    static String getPendingName(SettingsDialog d) {
        return d.pendingName;
    }
}
