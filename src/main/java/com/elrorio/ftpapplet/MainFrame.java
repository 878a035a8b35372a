/*
 * Builds and runs the main Swing window of a two-pane file transfer client: local and remote file
 * lists side by side, above a toolbar with transfer-mode buttons, a transfer panel and a status
 * bar. The constructor calls init, which does the startup steps in a fixed order. It registers the
 * Bouncy Castle provider, fills the shared AppContext2 with defaults and loads the message bundle,
 * then applies the look and feel and restores the window size. After that it builds the menu and
 * content, resolves the start directory, loads a session, shows the frame and may open an
 * authentication dialog. Text constants come from a static table filled through two XOR helpers,
 * and resize events write the window geometry back through Settings.
 */
package com.elrorio.ftpapplet;

import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.elrorio.ftpapplet.auth.AuthDialog;
import com.elrorio.ftpapplet.config.SettingKey;
import com.elrorio.ftpapplet.config.Settings;
import com.elrorio.ftpapplet.console.TransferPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.security.Security;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Meine Hauptklasse
 */

public class MainFrame extends JFrame implements ActionListener, ItemListener, ComponentListener {



    /**
     * Candidate look-and-feel names that lookAndFeelFor accepts directly; defaultLookAndFeelName
     * is also the fallback for unknown or missing settings.
     */
    private static final String defaultLookAndFeelName;
    private static final String motifLookAndFeelName;
    private static final String metalLookAndFeelName;
    private static final String windowsLookAndFeelName;
    /**
     * Classpath resource path passed to getResource in init for the frame icon.
     */
    private static final String iconPath;
    /**
     * Table of 35 text constants, indexed 0 to 34, used as message keys, setting names, OS-name
     * prefixes and directory names throughout the class.
     */
    private static final String[] strings;

    /**
     * Shared application context handed to nearly every child component; it must exist before
     * configureFrame, the menu bar or any panel is built.
     */
    private AppContext2 settings;
    private FileListPanel localPane;

    private RemoteFileListPanel remotePane;

    /**
     * Set in configureFrame, rewritten by resolveStartPath and stripTrailingSeparator, then stored
     * in properties and passed to setStartDirectory on the context when it is non-null.
     */
    private String initialDirectory;
    /**
     * Read only when choosing the initially selected mode button; when it is null, binary mode is
     * selected.
     */
    private String viewMode;
    protected boolean ready = false;
    /**
     * Passed to both DirectoryField constructors when non-zero; createContentPanel sets it to 19
     * before use.
     */
    private int dividerLocation;
    private Color labelColor;
    private Color backgroundColor;
    private Color panelColor;
    /**
     * Instance initializers run after the static block, so strings[11] is already filled when this
     * default is taken.
     */
    private String label = strings[11];
    private LocalStatusLabel localStatus;
    private RemoteStatusLabel remoteStatus;
    private DirectoryField localFileList;
    private DirectoryField remoteFileList;
    private JLabel localLabel;
    private JLabel remoteLabel;
    private TransferPanel transferPanel;
    private JPanel statusPanel;
    private MessageBundle bundle;
    private boolean localVisible = true;
    private boolean remoteVisible = true;
    /**
     * Hashtable that is wrapped in a PropertyStore and given to the context in init; Hashtable
     * rejects null keys and values.
     */
    private Hashtable properties = new Hashtable();
    /**
     * Fallback frame size of 900 by 600, used when no stored width and height exist.
     */
    static int defaultWidth;
    private static int defaultHeight;
    private QueueView localQueueView;
    private QueueView remoteQueueView;
    private MainMenuBar menuBar;
    /**
     * Reassigned by setStartDirectory according to the suffix of the configured language.
     */
    protected static String startupDirectory;
    private JPanel toolbar;
    private BinaryModeButton binaryModeButton;
    private AsciiModeButton asciiModeButton;
    /**
     * Groups the ASCII and binary buttons so that selecting one deselects the other.
     */
    private ButtonGroup modeGroup;

    static {
        // Runs once when the class loads; it must finish before any constructor, because field
        // initializers and the super call read strings.
        strings = new String[35];
        motifLookAndFeelName = xorToString(toXorChars(""));
        metalLookAndFeelName = xorToString(toXorChars(""));
        defaultLookAndFeelName = xorToString(toXorChars(""));
        windowsLookAndFeelName = xorToString(toXorChars(""));
        iconPath = xorToString(toXorChars(""));
        strings[0] = xorToString(toXorChars(""));
        strings[1] = xorToString(toXorChars(""));
        strings[2] = xorToString(toXorChars(""));
        strings[3] = xorToString(toXorChars(""));
        strings[4] = xorToString(toXorChars(""));
        strings[5] = xorToString(toXorChars(""));
        strings[6] = xorToString(toXorChars(""));
        strings[7] = xorToString(toXorChars(""));
        strings[8] = xorToString(toXorChars(""));
        strings[9] = xorToString(toXorChars(""));
        strings[10] = xorToString(toXorChars(""));
        strings[11] = xorToString(toXorChars(""));
        strings[12] = xorToString(toXorChars(""));
        strings[13] = xorToString(toXorChars(""));
        strings[14] = xorToString(toXorChars(""));
        strings[15] = xorToString(toXorChars(""));
        strings[16] = xorToString(toXorChars(""));
        strings[17] = xorToString(toXorChars(""));
        strings[18] = xorToString(toXorChars(""));
        strings[19] = xorToString(toXorChars(""));
        strings[20] = xorToString(toXorChars(""));
        strings[21] = xorToString(toXorChars(""));
        strings[22] = xorToString(toXorChars(""));
        strings[23] = xorToString(toXorChars(""));
        strings[24] = xorToString(toXorChars(""));
        strings[25] = xorToString(toXorChars(""));
        strings[26] = xorToString(toXorChars(""));
        strings[27] = xorToString(toXorChars(""));
        strings[28] = xorToString(toXorChars(""));
        strings[29] = xorToString(toXorChars(""));
        strings[30] = xorToString(toXorChars(""));
        strings[31] = xorToString(toXorChars(""));
        strings[32] = xorToString(toXorChars(""));
        strings[33] = xorToString(toXorChars(""));
        strings[34] = xorToString(toXorChars(""));
        // Static defaults for the window size; init uses them only when either stored dimension is
        // missing.
        defaultWidth = 900;
        defaultHeight = 600;
        startupDirectory = xorToString(toXorChars(""));
    }

    // First step of decoding the scrambled string constants.
    private static char[] toXorChars(String str) {
        // Only a one-character input gets this extra XOR with 0x2b; longer inputs pass through
        // unchanged to xorToString, which modifies the same array.
        char[] res = str.toCharArray();
        if (res.length == 1) {
            res[0] ^= 0x2b;
        }
        return res;
    }

    // Second step: XORs each char with a 5-byte rotating key.
    private static String xorToString(char[] cs) {
        // Works in place on the array it receives, so the caller's array is altered.
        int i = 0;
        int n = cs.length;
        while (i < n) {
            // The key repeats every five positions: index 0 uses 57, 1 uses 9, 2 uses 64, 3 uses 2
            // and 4 uses 43. Index 7 gives 7 % 5 = 2, which uses 64. A one-character input
            // therefore gets 0x2b and then 57 at index 0, a net XOR of 18.
            int chv = switch (i % 5) {
                case 0 -> 57;
                case 1 -> 9;
                case 2 -> 64;
                case 3 -> 2;
                default -> 43;
            };
            cs[i] = (char)(cs[i] ^ chv);
            i++;
        }

        String result = new String(cs);
        // Interning makes equal results share one canonical String instance.
        result = result.intern();
        return result;
    }

    /**
     * Title comes from strings[13]; all construction and display happen inside init, so the frame
     * is visible when the constructor returns.
     */
    public MainFrame() {
        super(strings[13]);
        init();
    }

    /**
     * Turns off the open, rename, new-folder and delete actions on the local side and open and
     * delete on the remote side, and swaps the remote open label to the strings[0] message;
     * enableControls reverses each step.
     */
    public void disableControls() {
        localQueueView.disableActions();
        FilePopupMenu localPopupMenu = localPane.getPopupMenu();
        localPopupMenu.setOpenEnabled(false);
        localPopupMenu.setRenameEnabled(false);
        localPopupMenu.setNewFolderEnabled(false);
        localPopupMenu.setDeleteEnabled(false);
        FilePopupMenu remotePopupMenu = remotePane.getPopupMenu();
        remotePopupMenu.setOpenEnabled(false);
        remotePopupMenu.setDeleteEnabled(false);
        remotePopupMenu.setOpenLabel(bundle.getMessage(strings[0]));
    }

    /**
     * Mirror of disableControls; the remote open label returns to the strings[20] message.
     */
    public void enableControls() {
        localQueueView.enableActions();
        FilePopupMenu localPopupMenu = localPane.getPopupMenu();
        localPopupMenu.setOpenEnabled(true);
        localPopupMenu.setRenameEnabled(true);
        localPopupMenu.setNewFolderEnabled(true);
        localPopupMenu.setDeleteEnabled(true);
        FilePopupMenu remotePopupMenu = remotePane.getPopupMenu();
        remotePopupMenu.setOpenEnabled(true);
        remotePopupMenu.setDeleteEnabled(true);
        remotePopupMenu.setOpenLabel(bundle.getMessage(strings[20]));
    }

    public void init() {

        // Registers the provider for the whole JVM before any component that may need it is
        // created.
        Security.addProvider(new BouncyCastleProvider());

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


        // The context must exist before configureFrame writes defaults into it and before
        // addComponentListener can deliver resize events.
        settings = new AppContext2();

        settings.setParentContainer((Container) this);
        addComponentListener(this);
        // Must precede the menu bar and content creation, because it loads the message bundle
        // those components read.
        configureFrame();
        setLookAndFeel();

        // Stored geometry is read back as strings; a non-numeric width, height or state makes new
        // Integer throw NumberFormatException out of init.
        String width = Settings.get(SettingKey.WIDTH);
        String height = Settings.get(SettingKey.HEIGHT);
        String state = Settings.get(SettingKey.EXTENDED_STATE);

        // Both dimensions must be present; if either is missing, the 900 by 600 default applies.
        if (width != null && height != null)
            setSize(new Dimension(new Integer(width).intValue(), new Integer(
                    height).intValue()));
        else
            setSize(new Dimension(defaultWidth, defaultHeight));
        // Of the stored extended states only MAXIMIZED_BOTH is restored; any other value, such as
        // iconified, leaves the frame in its normal state.
        if (state != null) {
            int s = new Integer(state).intValue();
            if (s == Frame.MAXIMIZED_BOTH)
                setExtendedState(s);
        }
        // Created after loadResources so the bundle field passed here is already set.
        menuBar = new MainMenuBar(settings, bundle);
        setJMenuBar(menuBar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(createContentPanel(), "Center");

        // Runs after createContentPanel, so the panels are built before the start directory is
        // resolved; the resolved value is stored in the next step.
        resolveStartPath();

        // Publishes the resolved start directory under key strings[19] in the property store that
        // the context receives.
        properties.put(strings[19], initialDirectory);
        PropertyStore store = new PropertyStore(properties);
        settings.setProperties(store);

        // The most recent session file wins; without one, the previously saved session is restored
        // instead. A failure in either path is printed and startup continues.
        File f = menuBar.getOptions().getRecent().getLastFile();

        if (f != null) {
            try {
                settings.loadSession(f, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                settings.restoreSession(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null directory, which resolveStartPath can produce, leaves the context's start
        // directory unchanged.
        if (initialDirectory != null)
            settings.setStartDirectory(new File(initialDirectory));

        // Refresh runs only after the session and start directory are in place, so the lists show
        // the restored state.
        settings.refreshAll();

        // getResource returns null when iconPath is not on the classpath.
        ImageIcon img = new ImageIcon(MainFrame.class.getResource(iconPath));

        setIconImage(img.getImage());

        AppContext2.centerWindow(this);

        // Registers ExitHook to run on JVM shutdown, including after EXIT_ON_CLOSE.
        Runtime.getRuntime().addShutdownHook(new ExitHook(this));

        // The frame is shown before the site file is resolved and before any authentication
        // dialog, so those dialogs have a visible parent.
        setVisible(true);

        // Builds a SettingsDialog only to resolve the site file path and store it in the context's
        // settings.
        settings.getSettings().setSiteFile(new SettingsDialog(settings, this).resolveFile());

        // The dialog is modal or not as AuthDialog decides; init returns after setVisible here
        // either way.
        if (AuthDialog.isAuthRequired()) {
            AuthDialog authDialog = new AuthDialog(this, settings);
            authDialog.setVisible(true);
        }
    }

    private void configureFrame() {
        // Hard-coded defaults written into the shared context on every start, before any stored
        // session is loaded in init.
        settings.setUploadEnabled(true);
        settings.setDownloadEnabled(true);
        settings.setDeleteEnabled(true);
        settings.setRenameEnabled(true);
        settings.setMakeDirEnabled(true);
        // Three retries for a failed transfer operation.
        settings.setRetryCount(3);
        settings.setOverwritePromptEnabled(true);
        settings.setResumeEnabled(true);
        settings.setDebugEnabled(false);
        settings.setLocalRenameEnabled(true);
        settings.setLocalDeleteEnabled(true);
        settings.setLocalMakeDirEnabled(true);
        settings.setChangeDirEnabled(true);
        settings.setDividerVisible(true);
        settings.setStatusBarVisible(true);
        settings.setToolbarVisible(true);
        settings.setMenuBarVisible(true);
        settings.setLanguageMenuEnabled(true);
        settings.setDefaultMode(strings[28]);
        settings.setPassiveModeEnabled(true);
        // Upload, download and general buffers are each 131072 bytes, which is 128 KiB.
        settings.setUploadBufferSize(131072);
        settings.setDownloadBufferSize(131072);
        settings.setBufferSize(131072);
        settings.setAutoRefreshEnabled(true);
        // The panel color is loaded from the strings[29] entry, kept in a field for
        // createContentPanel, and also handed to the context.
        panelColor = ColorLoader.load(strings[29]);
        settings.setPanelColor(panelColor);
        settings.setSortingEnabled(true);
        settings.setDragAndDropEnabled(true);
        settings.setTimeout(10000);

        // Writes the current Settings state out before resources are loaded.
        Settings.flush();

        // The bundle is loaded here so that init can create the menu and createContentPanel can
        // call bundle.getMessage.
        loadResources();

        // Placeholder start directory that resolveStartPath later maps to a real path.
        initialDirectory = strings[27];
    }

    private void setLookAndFeel() {


        try {

            // Maps the stored look-and-feel setting to a spec; a null setting falls back to the
            // default.
            LookAndFeelSpec laf = lookAndFeelFor(Settings

                    .get(SettingKey.LOOK_AND_FEEL));
            // The Alloy path sets two Alloy properties, the skin path and the chosen name, before
            // installing an Alloy instance, and returns without touching the generic path.
            if(laf.isAlloy())
            {
                AlloyLookAndFeel.setProperty(strings[15], AppContext2.skinPath);
                AlloyLookAndFeel.setProperty(strings[14], laf.getClassName());
                AlloyLookAndFeel alloy = new AlloyLookAndFeel();
                UIManager.setLookAndFeel(alloy);
                return;
            }

            // Other specs carry an installed class name, so UIManager loads it by name.
            UIManager.setLookAndFeel(laf.getClassName());

        } catch (Exception e) {
            // On any failure the exception is printed and the previous look and feel stays active.
            e.printStackTrace();
        }

    }

    
    private LookAndFeelSpec lookAndFeelFor(String l) {
   
        // Missing setting means the default name with the flag set to true.
        if (l == null)
            return new LookAndFeelSpec(defaultLookAndFeelName, true);
        // The four named candidates are passed through as they are, with the flag set to true.
        if (l.equals(metalLookAndFeelName) || l.equals(motifLookAndFeelName) ||
                l.equals(windowsLookAndFeelName) || l.equals(defaultLookAndFeelName)) {
            return new LookAndFeelSpec(l, true);
        }

        // Otherwise the setting is matched against the display names of installed look and feels,
        // and the first match yields its class name with the flag set to false.
        UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
        for (int i=0; i<info.length; i++)
            if (l.equals(info[i].getName()))
                return new LookAndFeelSpec(info[i].getClassName(), false);


        // An unmatched name also falls back to the default.
        return new LookAndFeelSpec(defaultLookAndFeelName, true);
    }





    private JPanel createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(panelColor);

        // Set just before use, so the DirectoryField constructors that take a divider location are
        // called.
        dividerLocation = 19;
        localPane = new FileListPanel(settings, bundle);

        if (dividerLocation != 0)
            localFileList = new DirectoryField(settings, this, dividerLocation, false);
        else
            localFileList = new DirectoryField(settings, this, false);


        remotePane = new RemoteFileListPanel(settings, bundle);

        if (dividerLocation != 0)
            remoteFileList = new DirectoryField(settings, this, dividerLocation, true);
        else
             remoteFileList = new DirectoryField(settings,this, true);

        // The true or false argument marks the local or remote queue view; each view is registered
        // with the context.
        localQueueView = new QueueView(true, settings);
        settings.addLocalQueueView(localQueueView);
        remoteQueueView = new QueueView(false, settings);
        settings.addRemoteQueueView(remoteQueueView);
        // Initial local status text depends on whether the context is in remote mode.
        localStatus = new LocalStatusLabel(this, settings, settings.isRemoteMode() ?
                bundle.getMessage(strings[6]) : bundle.getMessage(strings[1]));
        localStatus.setVisible(localVisible);
        remoteStatus = new RemoteStatusLabel(this, settings, bundle.getMessage(strings[3]));
        // The remote status starts disabled; enabling it is left to other code.
        remoteStatus.setEnabled(false);
        remoteStatus.setVisible(remoteVisible);

        statusPanel = new JPanel();
        statusPanel.setBackground(settings.getBackgroundColor());
        statusPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        // Two equal columns in one row: each label has weightx 0.5, so extra width is split evenly
        // between them.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        statusPanel.setLayout(layout);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.5;
        statusPanel.add(localStatus, constraints);

        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.weightx = 0.5;
        statusPanel.add(remoteStatus, constraints);

        // Remote pane visibility defaults to true when setting strings[8] is absent.
        boolean b = true;

        String data = settings.getSetting(strings[8]);


        if (data != null) {
            data = settings.getSetting(strings[8]);
            // Boolean.valueOf gives true only for "true" in any case; any other stored value hides
            // the remote pane.
            b = Boolean.valueOf(data).booleanValue();

        }

        JPanel localBasePanel = new JPanel(new BorderLayout());
        localBasePanel.setBackground(settings.getBackgroundColor());
        localBasePanel.add(createLocalHeader(), "North");
        localBasePanel.add(localPane, "Center");


        if (settings.isDividerVisible())
            localBasePanel.add(localQueueView, "South");


        // Minimum width 200 and half the preferred height keep the split pane divider from
        // collapsing this side completely.
        localBasePanel.setMinimumSize(new Dimension(200, localBasePanel.getPreferredSize().height / 2));

        JPanel remoteBasePanel = new JPanel(new BorderLayout());
        remoteBasePanel.setBackground(settings.getBackgroundColor());
        remoteBasePanel.add(createRemoteHeader(), "North");
        remoteBasePanel.add(remotePane, "Center");

        if (settings.isDividerVisible())
            remoteBasePanel.add(remoteQueueView, "South");


        remoteBasePanel.setMinimumSize(new Dimension(200, remoteBasePanel.getPreferredSize().height / 2));

        // Applies the strings[8] setting computed above.
        remoteBasePanel.setVisible(b);
        JSplitPane treePanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, localBasePanel, remoteBasePanel);
        treePanel.setBackground(settings.getBackgroundColor());

        // A resize weight of 0.5 gives both file panes equal shares of any extra or lost width.
        treePanel.setResizeWeight(0.5);

        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.setBackground(settings.getBackgroundColor());

        toolbar = new JPanel();
        toolbar.setBackground(settings.getBackgroundColor());
        toolbar.setLayout(new FlowLayout());


        modeGroup = new ButtonGroup();

        // Both buttons receive this frame and the group; they are added to the group after
        // construction so exactly one stays selected.
        binaryModeButton = new BinaryModeButton(this, settings, modeGroup);
        asciiModeButton = new AsciiModeButton(this, settings, modeGroup);


        modeGroup.add(binaryModeButton);
        modeGroup.add(asciiModeButton);

        toolbar.add(asciiModeButton);
        toolbar.add(binaryModeButton);

        // ASCII is selected only when viewMode matches strings[9] ignoring case; a null or any
        // other value selects binary.
        if (viewMode != null)
            if (viewMode.equalsIgnoreCase(strings[9]))
                modeGroup.setSelected(asciiModeButton.getModel(), true);
            else
                modeGroup.setSelected(binaryModeButton.getModel(), true);
        else
            modeGroup.setSelected(binaryModeButton.getModel(), true);

        // The toolbar and transfer panel are registered with the context so other components can
        // reach them.
        settings.addToolbar(toolbar);
        transferPanel = new TransferPanel(settings);
        settings.registerPanel(transferPanel);

        infoPanel.add(toolbar, "North");
        infoPanel.add(transferPanel, "Center");
        infoPanel.add(statusPanel, "South");

        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treePanel, infoPanel);
        // DividerListener watches property changes on the vertical split, such as divider moves.
        main.addPropertyChangeListener(new DividerListener(this, null));

        main.setBackground(settings.getBackgroundColor());
        main.setResizeWeight(0.5);

        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        panel.add(main, "Center");
        return panel;
    }

    private JPanel createLocalHeader() {

        JPanel result = new JPanel(new BorderLayout());
        result.setBackground(settings.getBackgroundColor());


        FormRowPanel formRowPanel = new FormRowPanel(localFileList, backgroundColor, settings);

        JPanel fileListPanel = new JPanel();
        fileListPanel.setBackground(settings.getBackgroundColor());
        fileListPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

        fileListPanel.setLayout(new BorderLayout());
        localLabel = new JLabel(bundle.getMessage(strings[17]));

        localLabel.setForeground(labelColor);

        fileListPanel.add(localLabel, "West");
        fileListPanel.add(formRowPanel, "Center");


        fileListPanel.add(localPane, "South");


        result.add(fileListPanel, "Center");

        return result;
    }

    private JPanel createRemoteHeader() {
        JPanel result = new JPanel(new BorderLayout());
        result.setBackground(settings.getBackgroundColor());

        FormRowPanel panel = new FormRowPanel(remoteFileList, backgroundColor,
                settings);

        JPanel fileListPanel = new JPanel();
        fileListPanel.setBackground(settings.getBackgroundColor());
        fileListPanel.setLayout(new BorderLayout());
        remoteLabel = new JLabel(bundle.getMessage(strings[30]));
        remoteLabel.setForeground(labelColor);

        fileListPanel.add(remoteLabel, "West");
        fileListPanel.add(panel, "Center");


        fileListPanel.add(remotePane, "South");


        result.add(fileListPanel, "Center");

        return result;
    }

    /**
     * Dispatches to the source's own handle method; any source that is not an ItemHandler causes a
     * ClassCastException.
     */
    public void actionPerformed(ActionEvent e) {
        ((ItemHandler) e.getSource()).handle();
    }

    /**
     * Same dispatch as actionPerformed, for item selection events.
     */
    public void itemStateChanged(ItemEvent e) {
        ((ItemHandler) e.getSource()).handle();
    }

    /**
     * Re-reads the label texts through the context after a language change and asks the menu,
     * tables and queue views to refresh their own texts.
     */
    protected void refreshTexts() {

        localLabel.setText(settings.getString(strings[17]));
        remoteLabel.setText(settings.getString(strings[30]));

        menuBar.refreshTexts();
        remotePane.reloadTable();
        localPane.reloadTable();

        // Uses the strings[1] text for the local status whatever the remote mode, unlike
        // createContentPanel.
        localStatus.setText(settings.getString(strings[1]));
        remoteStatus.setText(settings.getString(strings[3]));

        localQueueView.refreshTexts();
        remoteQueueView.refreshTexts();
    }

    private void resolveStartPath() {
        if (initialDirectory == null)
            return;

        // The OS name is lower-cased so the prefix tests against strings[21] and strings[24]
        // ignore case.
        String path = System.getProperty("os.name").toLowerCase();
        if (path != null) {
            // On either recognized OS family, strings[25] maps to a strings[26] folder under
            // user.home, falling back to user.home when that folder does not exist or the lookup
            // throws.
            if (path.startsWith(strings[21]) && (initialDirectory.equals(strings[25]))) {
                try {
                    initialDirectory = System.getProperty("user.home") + System.getProperty("file.separator") + strings[26];

                    if (!(new File(initialDirectory)).exists())
                        initialDirectory = System.getProperty("user.home");
                } catch (Exception e) {
                    initialDirectory = System.getProperty("user.home");
                }
            } else if (path.startsWith(strings[24]) && (initialDirectory.equals(strings[25]))) {
                try {
                    initialDirectory = System.getProperty("user.home") + System.getProperty("file.separator") + strings[26];

                    if (!(new File(initialDirectory)).exists())
                        initialDirectory = System.getProperty("user.home");
                } catch (Exception e) {
                    initialDirectory = System.getProperty("user.home");
                }
            } else if (path.startsWith(strings[21]) && (initialDirectory.equals(strings[27]))) {
                initialDirectory = System.getProperty("user.home");
            } else if (path.startsWith(strings[24]) && (initialDirectory.equals(strings[27]))) {
                initialDirectory = System.getProperty("user.home");
            } else if (initialDirectory.equals(strings[25])) {
                initialDirectory = null;
            } else if (initialDirectory.equals(strings[27])) {
                initialDirectory = System.getProperty("user.home");
            }

        }

        // Receives the lower-cased OS name, not a path, despite the local variable's name.
        stripTrailingSeparator(path);
    }

    /**
     * s is the OS name; values of length 2 are checked only when s starts with strings[21].
     */
    private void stripTrailingSeparator(String s) {

        if (initialDirectory != null) {
            // When the condition holds, the strings[21] OS family delegates to stripTrailingChar,
            // while a null or other OS name drops exactly one character.
            if ((initialDirectory.length() > 1 &&
                    (initialDirectory.endsWith("") ||
                            initialDirectory.endsWith(""))) ||
                    s != null && s.startsWith(strings[21]) && (initialDirectory.length()) == 2 &&
                            (initialDirectory.endsWith(""))) {

                if (s == null)
                    initialDirectory = initialDirectory.substring(0, initialDirectory.length() - 1);
                else if (s.startsWith(strings[21])) {
                    stripTrailingChar();
                } else {
                    initialDirectory =
                            initialDirectory.
                                    substring(0, initialDirectory.length() - 1);
                }
            }
        }
    }

    // Keeps a bare drive root intact; otherwise drops the last character.
    private void stripTrailingChar() {
        // A two-character value gets one character appended instead of losing one.
        if (initialDirectory.length() == 2 && initialDirectory.endsWith("")) {
            initialDirectory = initialDirectory + "";
            return;
        }

        // Values of up to three characters are kept as they are.
        if (initialDirectory.length() <= 3)
            return;
        // A value whose second-to-last character is ':' is kept; for example, a four-character
        // value ending in ':' plus one character is unchanged, while a ten-character path becomes
        // nine characters.
        if (initialDirectory.charAt(initialDirectory.length() - 2) == ':')
            return;
        initialDirectory = initialDirectory.substring(0, initialDirectory.length() - 1);
    }

    public static void main(String[] args) {
        // The frame is built on the event dispatch thread; the reference is not needed because
        // init shows the window itself.
        SwingUtilities.invokeLater(() -> {
            MainFrame ftpClient = new MainFrame();
        });
    }

    private void loadResources() {
        try {
            // Tries the strings[12] bundle first and falls back to strings[11] in the stored
            // language; if both fail, the stack trace is printed and bundle is left unassigned.
            bundle = new MessageBundle(strings[12],
                    Settings.get(SettingKey.LANGUAGE));
            settings.setMessageBundle(bundle);
        } catch (Exception e) {
            try {
                bundle = new MessageBundle(strings[11],
                        Settings.get(SettingKey.LANGUAGE));
                settings.setMessageBundle(bundle);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the configured language and copies a non-empty value into label; null or empty leaves
     * everything unchanged.
     */
    private void setStartDirectory() {
        String language = Settings.get(SettingKey.LANGUAGE);
        if (language == null)
            return;
        if (language.length() > 0) {
            label = language;
            // The suffix decides the start directory: strings[32] selects strings[31] and
            // strings[33] selects strings[34], and any other suffix keeps the current value.
            if (language.endsWith(strings[32]))
                startupDirectory = strings[31];
            else if (language.endsWith(strings[33]))
                startupDirectory = strings[34];
        } else
            return;
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Runs on every resize event, so the stored geometry follows the frame continuously.
     */
    public void componentResized(ComponentEvent e) {

        // Stores the current width, height and extended state; init reads WIDTH, HEIGHT and
        // EXTENDED_STATE back at startup.
        Settings.set(new SettingKey(getWidth(), getHeight(), getExtendedState()));
    }

    public void componentShown(ComponentEvent e) {
    }

    /**
     * Static accessor for package code that holds a MainFrame but cannot reach its private field.
     */
    static TransferPanel getTransferPanel(MainFrame applet) {
        return applet.transferPanel;
    }


}
