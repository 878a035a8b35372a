/*
 * Central controller of the file-transfer window: panes, path fields, queue views and dialogs
 * register themselves here, then call back for texts, colours, settings and every file action. It
 * keeps one remote session per site profile, created lazily by connect through TransferFactory and
 * thrown away by setProfile. Most calls on that session hold remoteLock, so remote listings
 * (queued on a single daemon thread) and user actions (run on the calling thread or a new thread
 * per transfer) take turns on the one connection. Certificate checks and delete confirmations
 * leave a pending Runnable in confirmedAction, which a later confirm runs once. The instance
 * initializer publishes the context into TransferSettings.context, where the transfer factories
 * read values such as the block size.
 */
package com.elrorio.ftpapplet;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.s3.model.Region;
import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.RemoteFile;
import com.elrorio.filetransfer.SslHandshakeEvent;
import com.elrorio.filetransfer.TransferSession;
import com.elrorio.ftpapplet.console.TransferManager;
import com.elrorio.ftpapplet.console.TransferPanel;
import com.elrorio.ftpapplet.site.FtpDialog;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.ftpapplet.site.SiteStorage;
import com.elrorio.ftpapplet.transfer.KeyStoreHolder;
import com.elrorio.ftpapplet.transfer.TransferFactory;
import com.elrorio.ftpapplet.transfer.TransferSettings;
import com.elrorio.util.FileUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The program's hub: the window's settings and texts, the panes, and every action of the window.
 */
public class AppContext2 implements AppController {

    {
        // Runs before any constructor body, so every new context replaces the static
        // TransferSettings.context; the transfer factories see the most recently created one.
        TransferSettings.context = this;
    }

    public static int guard;
    public static int state;
    public static int flowState;
    public static String skinPath = "";

    private Container parent;
    private MessageBundle bundle;
    private PropertyStore properties;
    /**
     * Settings of the last loaded session file; getSetting consults them only after the start
     * parameters, and loadSession replaces them as a whole.
     */
    private final Properties sessionSettings = new Properties();
    private final AppSettings settings = new AppSettings();
    private FileListPanel localPane;
    private RemoteFileListPanel remotePane;
    /**
     * Slot 0 is the local path field and slot 1 the remote one, the same indexing that
     * registerPathField and showPath use.
     */
    private final JTextField[] pathFields = new JTextField[2];
    private RemoteStatusLabel remoteStatus;
    private TransferPanel transferPanel;
    private final Vector<QueueView> localQueueViews = new Vector<>();
    /**
     * Remote queue views start disabled and are switched on and off as the connection comes and
     * goes.
     */
    private final Vector<QueueView> remoteQueueViews = new Vector<>();
    private final Vector<JPanel> toolbars = new Vector<>();
    private JDialog dialog;
    private InputDialog inputDialog;
    /**
     * A single pending action. isCertificateAccepted and showDeleteDialog set it, and
     * runConfirmedAction consumes it once; a newer request replaces one that has not yet run.
     */
    private Runnable confirmedAction;
    /**
     * Created on the first connect for a profile and reused by later connects until setProfile
     * drops it.
     */
    private FileTransfer session;
    /**
     * Serializes session calls such as setDir, getDir, listing, makeDir, rename and delete, so the
     * loader thread and the actions started from the window never use the connection at the same
     * time.
     */
    private final Object remoteLock = new Object();
    /**
     * One worker thread, so queued remote listings run one at a time in submission order; being a
     * daemon, it does not keep the JVM alive after the window closes.
     */
    private final ExecutorService loaders = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    /**
     * Filled by sslHandshakeCompleted during session.connect and reset just before each connect,
     * so only the current handshake's certificate is compared.
     */
    private CertificateInfo serverCertificate;
    private SiteProfile profile;
    /**
     * Handed out through getCache for the listing code to fill; this class only clears it, on
     * disconnect and when a listing is marked invalid.
     */
    private final Hashtable<String, Vector> cache = new Hashtable<>();
    /**
     * The remote folder wanted; it may be null, and it is kept even while disconnected so the next
     * connect can go there.
     */
    private String directory;
    private String lastDirectory;
    /**
     * Local folders visited, without duplicates and with the most recent last.
     */
    private final Vector<File> localDirectories = new Vector<>();
    /**
     * Remote folders in the order first seen, without duplicates.
     */
    private final Vector<String> remoteDirectories = new Vector<>();

    private boolean uploadEnabled, resumeEnabled, dividerVisible = true, toolbarVisible;
    private boolean binaryMode = true, showHidden, filterInverted, cacheEnabled;
    private int bufferSize, timeout;
    private String fileFilter;
    private Color panelColor;

    // ---- window, texts and colours

    public void setParentContainer(Container parent) {
        this.parent = parent;
    }

    public Container getParentContainer() {
        return parent;
    }

    public Component getRootComponent() {
        return parent;
    }

    public Component getOwnerComponent() {
        return parent;
    }

    public Component getParentFrame() {
        return parent;
    }

    public JFrame getMainFrame() {
        // Null when the parent is any other container; callers then skip the frame-based dialogs
        // and the menu-bar work.
        return parent instanceof JFrame ? (JFrame) parent : null;
    }

    public JFrame getDialogOwner() {
        return getMainFrame();
    }

    public static void centerWindow(Window w) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: a 1920-pixel-wide screen and an 800-pixel window give x = 560. A window wider
        // than the screen would get a negative position, which is clamped to 0 so its top-left
        // corner stays visible.
        w.setLocation(Math.max(0, (screen.width - w.getWidth()) / 2), Math.max(0, (screen.height - w.getHeight()) / 2));
    }

    public void positionDialog(Window w) {
        // With a frame, the window is centred over it; otherwise it is centred on the screen.
        if (getMainFrame() != null)
            w.setLocationRelativeTo(parent);
        else
            centerWindow(w);
    }

    public void setMessageBundle(MessageBundle bundle) {
        this.bundle = bundle;
    }

    public MessageBundle getMessages() {
        return bundle;
    }

    public String getMessage(String key) {
        // With no bundle or no entry, the key itself comes back, so the UI shows the raw key
        // instead of null.
        return bundle == null ? key : bundle.getMessageOrDefault(key, key);
    }

    public String getString(String key) {
        return getMessage(key);
    }

    public String getLabel(String key) {
        return getMessage(key);
    }

    /** The texts, looked up by key (getString). */
    public AppController getResources() {
        return this;
    }

    public String getLocalizedText(String key) {
        return getMessage(key);
    }

    public Color getDialogBackground() {
        return panelColor;
    }

    public String localize(String key) {
        return getMessage(key);
    }

    public void setProperties(PropertyStore properties) {
        this.properties = properties;
    }

    /** A start parameter, or a setting of the loaded session. */
    public String getSetting(String key) {
        String v = properties == null ? null : properties.get(key);
        // Start parameters win over session settings. The result is null only when neither has the
        // key.
        return v != null ? v : sessionSettings.getProperty(key);
    }

    public String getOption(String key) {
        return getSetting(key);
    }

    public AppSettings getSettings() {
        return settings;
    }

    public void setPanelColor(Color c) {
        panelColor = c;
    }

    public Color getBackgroundColor() {
        return panelColor;
    }

    public Color getPanelBackground() {
        return panelColor;
    }

    public Color getForegroundColor() {
        return null;
    }

    public Color getLabelForeground() {
        return null;
    }

    public Color getLabelBackground() {
        return panelColor;
    }

    public Color getFieldBackground() {
        return null;
    }

    public Color getFieldForeground() {
        return null;
    }

    public Color getButtonBackground() {
        return null;
    }

    public Color getButtonForeground() {
        return null;
    }

    public Color getListBackground() {
        return null;
    }

    public Color getListForeground() {
        return null;
    }

    public Color getListGridColor() {
        return null;
    }

    public Color getSelectionBackground() {
        return null;
    }

    public Color getSelectionForeground() {
        return null;
    }

    public Color getListSelectionBackground() {
        return null;
    }

    public Color getLogBackgroundColor() {
        return Color.WHITE;
    }

    public Color getLogForegroundColor() {
        return Color.BLACK;
    }

    public int getListHeight() {
        return 200;
    }

    public int getTransferPanelHeight() {
        return 150;
    }

    public int getNameAlignment() {
        return SwingConstants.LEFT;
    }

    public int getSizeAlignment() {
        return SwingConstants.RIGHT;
    }

    public int getDateAlignment() {
        return SwingConstants.LEFT;
    }

    public String getDateFormatPattern() {
        return null;
    }

    // ---- the window's parts

    public void registerPopupMenu(Component pane, FilePopupMenu menu) {
        // The menu argument is not kept; the pane's class decides which slot it fills, and any
        // other component is ignored.
        if (pane instanceof FileListPanel)
            localPane = (FileListPanel) pane;
        else if (pane instanceof RemoteFileListPanel)
            remotePane = (RemoteFileListPanel) pane;
    }

    public void registerPathField(JTextField field, boolean remote) {
        pathFields[remote ? 1 : 0] = field;
    }

    public void registerRemoteStatus(RemoteStatusLabel label) {
        remoteStatus = label;
    }

    public void registerPanel(TransferPanel panel) {
        transferPanel = panel;
    }

    public void registerDialog(JDialog d) {
        dialog = d;
    }

    public void addLocalQueueView(QueueView v) {
        localQueueViews.add(v);
    }

    public void addRemoteQueueView(QueueView v) {
        remoteQueueViews.add(v);
        // Remote actions stay off until connect enables them.
        v.disableActions();
    }

    public void addToolbar(JPanel toolbar) {
        toolbars.add(toolbar);
        // The toolbar takes the visibility flag as it stands at registration; setToolbarVisible
        // only changes the flag for toolbars added later.
        toolbar.setVisible(toolbarVisible);
    }

    public boolean isDividerVisible() {
        return dividerVisible;
    }

    public boolean isTransferPanelEnabled() {
        return true;
    }

    public boolean isTransfersTabEnabled() {
        return true;
    }

    public boolean isLogTabEnabled() {
        return true;
    }

    public boolean isFirstTransferTabVisible() {
        return true;
    }

    public boolean isSecondTransferTabVisible() {
        return true;
    }

    public boolean isPopupMenuEnabled() {
        return true;
    }

    public boolean isRemoteOptionsEnabled() {
        return isConnected();
    }

    /** A new folder at the root of a storage-service session is a bucket, made in a chosen region. */
    public boolean isRegionSelectionEnabled() {
        // True only for a storage-service session with an empty bucket, that is at its root, where
        // a new folder is a bucket.
        return session instanceof TransferSession && ((TransferSession) session).getBucket().isEmpty();
    }

    // the storage-service client's settings (0: the system's socket buffers)
    public int getSocketSendBufferSizeHint() {
        return 0;
    }

    public int getSocketReceiveBufferSizeHint() {
        return 0;
    }

    public int getMaxConnections() {
        return ClientConfiguration.DEFAULT_MAX_CONNECTIONS;
    }

    public int getMaxErrorRetry() {
        return PredefinedRetryPolicies.DEFAULT_MAX_ERROR_RETRY;
    }

    /** Writes a line to the console's log. */
    public void log(String message) {
        // Messages logged before the transfer panel registers are dropped.
        if (transferPanel != null)
            transferPanel.logMessage(message);
    }

    public void showPath(String path, boolean remote) {
        JTextField f = pathFields[remote ? 1 : 0];
        // The text is set later on the event thread because callers include the loader and
        // transfer threads. Without a registered field, nothing happens.
        if (f != null)
            SwingUtilities.invokeLater(() -> f.setText(path));
    }

    // ---- the window's settings (MainFrame.configureFrame); those that nothing in the window reads are not kept

    public void setUploadEnabled(boolean b) { uploadEnabled = b; }
    /**
     * Of the setters in this block, only those for upload, resume, divider, toolbar, buffer size
     * and timeout store their value.
     */
    public void setDownloadEnabled(boolean b) { }
    public void setDeleteEnabled(boolean b) { }
    public void setRenameEnabled(boolean b) { }
    public void setMakeDirEnabled(boolean b) { }
    public void setRetryCount(int n) { }
    public void setOverwritePromptEnabled(boolean b) { }
    public void setResumeEnabled(boolean b) { resumeEnabled = b; }
    public boolean isResumeEnabled() { return resumeEnabled; }
    public void setDebugEnabled(boolean b) { }
    public void setLocalRenameEnabled(boolean b) { }
    public void setLocalDeleteEnabled(boolean b) { }
    public void setLocalMakeDirEnabled(boolean b) { }
    public void setChangeDirEnabled(boolean b) { }
    public void setDividerVisible(boolean b) { dividerVisible = b; }
    public void setStatusBarVisible(boolean b) { }
    public void setToolbarVisible(boolean b) { toolbarVisible = b; }
    public void setMenuBarVisible(boolean b) { }
    public void setLanguageMenuEnabled(boolean b) { }
    public void setDefaultMode(String mode) { }
    public void setPassiveModeEnabled(boolean b) { }
    public void setUploadBufferSize(int n) { }
    public void setDownloadBufferSize(int n) { }
    public void setBufferSize(int n) { bufferSize = n; }
    public void setAutoRefreshEnabled(boolean b) { }
    public void setSortingEnabled(boolean b) { }
    public void setDragAndDropEnabled(boolean b) { }
    public void setTimeout(int millis) { timeout = millis; }
    public void setOpenEnabled(boolean b) { }

    public boolean isUploadAllowed() {
        return uploadEnabled;
    }

    public boolean isDoubleClickUploadEnabled() {
        // Double-click upload follows the same flag as upload in general.
        return uploadEnabled;
    }

    public int getTimeout() {
        return timeout;
    }

    // ---- what the transfer factories apply (TransferSettings.context)

    public int getBlockTransferSize() { return bufferSize; }
    /**
     * WebDAV uses the same block size as the other protocols.
     */
    public int getWebDavBlockTransferSize() { return bufferSize; }
    public String getWireEncoding() { return null; }
    public boolean isIgnoreCase() { return false; }
    public boolean isUtf8() { return false; }
    public boolean isInitialized() { return false; }
    public boolean isPreserveFileUploadTimestamp() { return false; }
    public boolean isPreserveFileDownloadTimestamp() { return false; }
    public boolean isSecureDataEnabled() { return false; }

    /**
     * True by default.
     */
    public boolean isBinaryMode() {
        return binaryMode;
    }

    public void setBinaryMode(boolean binary) {
        binaryMode = binary;
    }

    // ---- local listing

    public void setShowHidden(boolean b) { showHidden = b; }
    public boolean isShowHidden() { return showHidden; }
    public void setFileFilter(String regex) { fileFilter = regex; }
    public String getFileFilter() { return fileFilter; }
    public void setFilterInverted(boolean b) { filterInverted = b; }
    public boolean isFilterInverted() { return filterInverted; }

    public void beginBusy() {
    }

    public void endBusy() {
    }

    public void selectionChanged() {
    }

    /** Sorts files by name (case-insensitive), between from and to. */
    public void sortFiles(Vector files, int from, int to) {
        // subList's end is exclusive, hence to + 1: from 1 and to 3 sorts elements 1, 2 and 3 and
        // leaves element 0 in place. Sorting the view reorders the vector itself, and "a.txt"
        // comes before "B.txt".
        Collections.sort(files.subList(from, to + 1),
                (a, b) -> ((File) a).getName().compareToIgnoreCase(((File) b).getName()));
    }

    public void setStartDirectory(File dir) {
        // Ignored until the local pane has registered.
        if (localPane != null)
            localPane.setCurrentDirectory(dir);
    }

    public void refreshAll() {
        // Reopening the current folder also moves it to the end of the history and starts a new
        // loader.
        if (localPane != null && localPane.getCurrentDirectory() != null)
            openLocalDirectory(localPane.getCurrentDirectory());
    }

    public File getLocalDirectory() {
        return localPane.getCurrentDirectory();
    }

    public void openLocalDirectory(File dir) {
        // The pane's folder is set before the loader starts, so the loader lists the new folder.
        // Removing and then re-adding keeps the history free of duplicates with this folder last.
        localPane.setCurrentDirectory(dir);
        localDirectories.remove(dir);
        localDirectories.add(dir);
        showPath(dir.getAbsolutePath(), false);
        // A new FileListLoader is started on every call.
        new FileListLoader(this, localPane).start();
    }

    public void setLocalDirectory(File dir) {
        openLocalDirectory(dir);
    }

    public Enumeration getLocalDirectories() {
        return localDirectories.elements();
    }

    /** Goes to the folder typed in a path field. */
    public void goTo(String path, boolean remote) {
        // A remote path goes to the server unchecked. A typed local path is ignored unless it
        // names an existing directory.
        if (remote)
            setRemoteDirectory(path);
        else if (new File(path).isDirectory())
            openLocalDirectory(new File(path));
    }

    public void refresh(boolean remote) {
        if (remote)
            refreshRemoteList();
        else
            localPane.refreshListing();
    }

    private FileEntry selected(boolean remote) {
        JTable t = remote ? remotePane.getTable() : localPane.getTable();
        int row = t.getSelectedRow();
        // Column 1 of the model holds the FileEntry. The entry whose getRow() is 0 stands for the
        // parent folder (openSelected goes up for it), so it never counts as a selection.
        FileEntry e = row < 0 ? null : (FileEntry) t.getModel().getValueAt(row, 1);
        return e == null || e.getRow() == 0 ? null : e;
    }

    private Vector<FileEntry> selection(boolean remote) {
        JTable t = remote ? remotePane.getTable() : localPane.getTable();
        Vector<FileEntry> v = new Vector<>();
        // Every selected row except the parent-folder entry; the vector is empty when nothing else
        // is selected.
        for (int row : t.getSelectedRows()) {
            FileEntry e = (FileEntry) t.getModel().getValueAt(row, 1);
            if (e.getRow() != 0)
                v.add(e);
        }
        return v;
    }

    public void openSelected(boolean remote) {
        JTable t = remote ? remotePane.getTable() : localPane.getTable();
        // Only the lead selected row is opened.
        int row = t.getSelectedRow();
        if (row < 0)
            return;
        FileEntry e = (FileEntry) t.getModel().getValueAt(row, 1);
        if (!remote) {
            File dir = localPane.getCurrentDirectory();
            // Row 0 goes up one level; at a file-system root getParentFile is null, so the folder
            // stays the same. Locally, only type 1 opens a folder, and other types do nothing.
            if (e.getRow() == 0)
                openLocalDirectory(dir.getParentFile() == null ? dir : dir.getParentFile());
            else if (e.getType() == 1)
                openLocalDirectory(new File(dir, e.getName()));
        } else if (e.getRow() == 0) {
            // Remotely, row 0 goes to the parent folder computed by parentOf.
            setRemoteDirectory(parentOf(directory));
        } else if (e.getType() != 0) {
            // Any nonzero type is opened as a folder. Examples: "/pub" with "docs" gives
            // "/pub/docs", "/" gives "/docs", and a null folder gives "docs".
            setRemoteDirectory(directory == null || directory.endsWith("/") ? (directory == null ? "" : directory) + e.getName()
                    : directory + "/" + e.getName());
        } else {
            // A remote file (type 0) downloads the whole remote selection, not only the opened
            // row.
            downloadSelected();
        }
    }

    private static String parentOf(String dir) {
        // Examples: "/pub/docs/" loses its trailing slash and gives "/pub"; "/pub" has its last
        // slash at 0 and gives "/"; "docs" has none and gives "/"; null also gives "/".
        if (dir == null)
            return "/";
        if (dir.endsWith("/") && dir.length() > 1)
            dir = dir.substring(0, dir.length() - 1);
        int i = dir.lastIndexOf('/');
        return i <= 0 ? "/" : dir.substring(0, i);
    }

    // ---- sessions

    /** Reads the settings of a saved session; connects when asked to. */
    public void loadSession(File f, boolean connect) {
        try (InputStream in = new FileInputStream(f)) {
            // The file is read into a fresh Properties first, so a failed read leaves the current
            // session settings untouched; the stream closes either way.
            Properties loaded = new Properties();
            loaded.load(in);
            sessionSettings.clear();
            sessionSettings.putAll(loaded);
        } catch (Exception e) {
            // On failure the path is logged and no connect is attempted.
            showError(f.getAbsolutePath());
            return;
        }
        // The file joins the recent list only when the menu bar is a MainMenuBar.
        if (getMainFrame() != null && getMainFrame().getJMenuBar() instanceof MainMenuBar)
            ((MainMenuBar) getMainFrame().getJMenuBar()).getOptions().getRecent().addFile(f);
        // reconnect does nothing when already connected.
        if (connect)
            reconnect();
    }

    /** Goes on from the last session: connects when asked to and a site is set. */
    public void restoreSession(boolean connect) {
        // Without a profile, the connect inside reconnect returns at once.
        if (connect)
            reconnect();
    }

    public boolean isRemoteMode() {
        return isConnected();
    }

    public void exit() {
        // Sending WINDOW_CLOSING runs the window's own close handling, as if the user had closed
        // it. A non-window parent is left alone.
        if (parent instanceof Window)
            ((Window) parent).dispatchEvent(new WindowEvent((Window) parent, WindowEvent.WINDOW_CLOSING));
    }

    // ---- the remote side

    public FileTransfer getFileTransfer() {
        return session;
    }

    public FileTransfer getSession() {
        return session;
    }

    public SiteProfile getProfile() {
        return profile;
    }

    public SiteProfile getSiteProfile() {
        return profile;
    }

    /** The site to connect to; the next connect opens a new session for it. */
    public void setProfile(SiteProfile profile) {
        // The old connection is closed first, and then the session is dropped so that the next
        // connect builds one for the new site. The folder restarts at the profile's remote path,
        // or null without a profile.
        disconnect();
        this.profile = profile;
        session = null;
        directory = profile == null ? null : profile.getRemotePath();
    }

    public boolean isConnected() {
        // False when there is no session.
        return session != null && session.isConnected();
    }

    /** Connects the site's session (made by TransferFactory) and lists the remote folder. */
    public void connect() {
        if (profile == null)
            return;
        try {
            if (session == null) {
                session = TransferFactory.createTransfer(profile);
                // The debug stream and the transfer listener are attached only when the session is
                // created, using whatever the transfer panel offers at that moment.
                if (transferPanel != null && transferPanel.getLogStream() != null)
                    session.setDebugStream(transferPanel.getLogStream());
                if (transferPanel != null && transferPanel.getTransferManager() != null)
                    session.addFileTransferListener(transferPanel.getTransferManager().getEventHandler());
            }
            if (!session.isConnected()) {
                // Cleared first so that a stale certificate from an earlier handshake is never
                // compared. A connection without TLS leaves it null and passes the check.
                serverCertificate = null;
                session.connect();
                // Returning here leaves the remote views disabled; accepting in the certificate
                // dialog calls connect again through the pending action.
                if (!isCertificateAccepted())
                    return;
            }
            // A null folder keeps whatever folder the server starts in.
            if (directory != null)
                synchronized (remoteLock) {
                    session.setDir(directory);
                }
            for (QueueView v : remoteQueueViews)
                v.enableActions();
            if (remoteStatus != null)
                remoteStatus.setEnabled(true);
            log(session.getHostname());
            refreshRemoteList();
        } catch (Exception e) {
            // The error goes to the log and, when there is a frame, into an error box on the event
            // thread. The session object is kept, so a later connect retries with it.
            showError(e.getMessage());
            if (getMainFrame() != null)
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getMainFrame(), e.getMessage(), "",
                        JOptionPane.ERROR_MESSAGE));
        }
    }

    /** The session's TLS handshake: the server's certificate, which the site must have accepted. */
    public void sslHandshakeCompleted(SslHandshakeEvent e) {
        java.security.cert.Certificate[] chain = e.getPeerCertificates();
        serverCertificate = null;
        // Only the leaf certificate, chain[0], is read. An empty chain or a non-X.509 certificate
        // leaves the field null, and isCertificateAccepted then has nothing to check.
        if (chain != null && chain.length > 0 && chain[0] instanceof java.security.cert.X509Certificate) {
            // the platform no longer makes the javax.security.cert form that CertificateInfo's constructor takes
            java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) chain[0];
            CertificateInfo info = new CertificateInfo();
            info.setPublicKeyAlgorithm(x509.getPublicKey().getAlgorithm());
            info.setPublicKeyFormat(x509.getPublicKey().getFormat());
            info.setVersion(Integer.toString(x509.getVersion()));
            info.setSerialNumber(x509.getSerialNumber().toString());
            info.setIssuerDn(x509.getIssuerX500Principal().getName());
            info.setSubjectDn(x509.getSubjectX500Principal().getName());
            info.setNotBefore(String.valueOf(x509.getNotBefore()));
            info.setNotAfter(String.valueOf(x509.getNotAfter()));
            serverCertificate = info;
        }
    }

    /**
     * A server certificate other than the one the site accepted closes the session and is shown in the
     * certificate dialog; accepting it keeps it in the site and connects again.
     */
    private boolean isCertificateAccepted() throws Exception {
        CertificateInfo certificate = serverCertificate;
        // && binds tighter than ||: the certificate passes when none was captured, or when the
        // site holds a stored certificate that matches it.
        if (certificate == null || profile.getTransferMode() != null && certificate.isSameCertificate(profile.getTransferMode()))
            return true;
        // The session closes before the user is asked, so no connection stays open on a
        // certificate that has not been accepted.
        session.disconnect();
        // On acceptance, the certificate is stored in the site and connect runs again on the same
        // session object. That handshake then presents the same certificate, which now matches.
        confirmedAction = () -> {
            profile.setTransferMode(certificate);
            connect();
        };
        // The dialog shows the subject, issuer and serial number joined by " / ".
        new CertificateDialog(this, false, getMainFrame(), profile.getHost(), certificate.getSubjectDn() + " / "
                + certificate.getIssuerDn() + " / " + certificate.getSerialNumber()).setVisible(true);
        return false;
    }

    public void reconnect() {
        if (!isConnected())
            connect();
    }

    public void disconnect() {
        try {
            if (isConnected())
                synchronized (remoteLock) {
                    session.disconnect();
                }
        } catch (Exception e) {
            showError(e.getMessage());
        }
        // This cleanup runs even when the session was not connected or its disconnect threw. The
        // session object itself is kept for a later connect.
        cache.clear();
        for (QueueView v : remoteQueueViews)
            v.disableActions();
        if (remoteStatus != null)
            remoteStatus.setEnabled(false);
        if (remotePane != null)
            remotePane.setEntries(null);
    }

    /** Lists the remote folder on the loader thread, one listing at a time, apart from the other uses of the session. */
    public void refreshRemoteList() {
        // Does nothing without a remote pane or a live connection.
        if (remotePane != null && isConnected()) {
            DirectoryLoader loader = new DirectoryLoader(this, remotePane);
            // The loader is built on the calling thread and runs on the loader thread under
            // remoteLock, so a listing never overlaps setDir, rename or delete.
            loaders.execute(() -> {
                synchronized (remoteLock) {
                    loader.run();
                }
            });
        }
    }

    public void setRemoteListValid(boolean valid) {
        // Only invalidation clears the cache; passing true changes nothing.
        if (!valid)
            cache.clear();
    }

    public void setRemoteDirectory(String path) {
        // Stored before the connection check, so while disconnected the next connect goes to this
        // folder.
        directory = path;
        if (!isConnected())
            return;
        try {
            synchronized (remoteLock) {
                session.setDir(path);
            }
        } catch (Exception e) {
            // After a failed setDir the list is still refreshed and shows whatever folder the
            // session is in.
            showError(e.getMessage());
        }
        refreshRemoteList();
    }

    public void setDirectory(String dir) {
        directory = dir;
        // Records the history without telling the server; contains compares by equals, so "/pub"
        // and "/pub/" both get kept.
        if (!remoteDirectories.contains(dir))
            remoteDirectories.add(dir);
    }

    public void setLastDirectory(String dir) {
        lastDirectory = dir;
    }

    public String getDefaultFilter() {
        return lastDirectory;
    }

    public Enumeration getRemoteDirectories() {
        return remoteDirectories.elements();
    }

    public Hashtable getCache() {
        return cache;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** A storage-service session keeps its own listing. */
    public boolean isCaching() {
        return session instanceof TransferSession;
    }

    public boolean hasListing() {
        return false;
    }

    public void prepareListing() {
    }

    public void setLoadingRoot(boolean root) {
    }

    public String getFolderFilter() {
        return null;
    }

    public boolean isInverted() {
        return filterInverted;
    }

    public boolean isShowingFiltered() {
        return showHidden;
    }

    /** Sorts remote entries by name (case-insensitive), between from and to. */
    public void sortEntries(Vector entries, int from, int to) {
        // The same inclusive range as sortFiles, applied to the names of the remote entries.
        Collections.sort(entries.subList(from, to + 1),
                (a, b) -> ((RemoteFile) a).getName().compareToIgnoreCase(((RemoteFile) b).getName()));
    }

    public void beginLoad() {
        // The remote table and its actions are off while a listing loads; finishLoad and
        // cancelLoading turn them back on.
        setRemoteEnabled(false);
    }

    public void finishLoad() {
        setRemoteEnabled(true);
    }

    public void cancelLoading() {
        setRemoteEnabled(true);
    }

    /** The remote table, and the action bar as far as the connection allows. */
    private void setRemoteEnabled(boolean enabled) {
        // Computed on the calling thread, so the connection state at call time decides the
        // buttons. The table follows enabled no matter what the connection state is.
        boolean actions = enabled && isConnected();
        if (remotePane != null)
            SwingUtilities.invokeLater(() -> {
                remotePane.getTable().setEnabled(enabled);
                setButtonsEnabled(actions);
            });
    }

    public void setToolbarEnabled(boolean enabled) {
        for (JPanel t : toolbars)
            t.setEnabled(enabled);
    }

    public void setMenuEnabled(boolean enabled) {
        if (getMainFrame() != null && getMainFrame().getJMenuBar() != null)
            getMainFrame().getJMenuBar().setEnabled(enabled);
    }

    public void setTreeEnabled(boolean enabled) {
    }

    public void setButtonsEnabled(boolean enabled) {
        for (QueueView v : remoteQueueViews)
            if (enabled)
                v.enableActions();
            else
                v.disableActions();
    }

    public void setBusy(boolean busy) {
    }

    public void handleRemoteInput(String name) {
        try {
            synchronized (remoteLock) {
                // Any failure is logged, and the listing refreshes whether or not the folder was
                // made.
                session.makeDir(name);
            }
            log(name);
        } catch (Exception e) {
            showError(e.getMessage());
        }
        refreshRemoteList();
    }

    public void handleRemoteInputWithRegion(String name, Region region) {
        try {
            // Making a bucket needs the session to be a TransferSession; isRegionSelectionEnabled
            // reports when that holds.
            synchronized (remoteLock) {
                ((TransferSession) session).createBucket(name, region);
            }
            log(name);
        } catch (Exception e) {
            showError(e.getMessage());
        }
        refreshRemoteList();
    }

    public void renameRemote(String oldName, String newName, FileEntry entry) {
        // The rename dialog closes before the server call, so it is gone even when the rename
        // fails.
        closeInput();
        try {
            synchronized (remoteLock) {
                session.renameFile(oldName, newName);
            }
            log(newName);
        } catch (Exception e) {
            showError(e.getMessage());
        }
        refreshRemoteList();
    }

    // ---- transfers

    public TransferManager getConsole() {
        return transferPanel.getTransferManager();
    }

    public KeyStoreHolder getSecurity() {
        // A new holder is made on each call.
        return new KeyStoreHolder();
    }

    public int getMaxThreads() {
        return 2;
    }

    public int getTimeoutSeconds() {
        // Integer division: 45500 ms gives 45, and any value under 1000 gives 0.
        return timeout / 1000;
    }

    public String getLineEnding() {
        return "";
    }

    public String getDirCommand() {
        return null;
    }

    public boolean isDirectMode() {
        return true;
    }

    public boolean isSecureMode() {
        return false;
    }

    public boolean isSecureConnection() {
        return false;
    }

    public void resetState() {
    }

    public void refreshView() {
        if (transferPanel != null)
            transferPanel.refreshTables();
    }

    public void transferSelected(boolean remote) {
        // remote means the remote pane is the source, so it downloads.
        if (remote)
            downloadSelected();
        else
            uploadSelected();
    }

    /** Uploads the selected local files and folders into the remote folder (FileUploadTask). */
    public void uploadSelected() {
        Vector<File> files = new Vector<>();
        File dir = localPane.getCurrentDirectory();
        // Names resolve against the current local folder, and the parent-folder row is already
        // left out by selection.
        for (FileEntry e : selection(false))
            files.add(new File(dir, e.getName()));
        // Nothing happens when nothing is selected or the session is down.
        if (files.isEmpty() || !isConnected())
            return;
        // The target folder is read before the thread starts, so navigating while the upload runs
        // does not move its destination.
        String remoteDir = remoteDirectory();
        new Thread(() -> {
            // The task runs to completion on this new thread, and only then is the remote listing
            // queued for refresh.
            new FileUploadTask(this, files, dir.getAbsolutePath(), remoteDir).run();
            refreshRemoteList();
        }).start();
    }

    /** Downloads the selected remote files and folders into the local folder (DirectoryTransferTask). */
    public void downloadSelected() {
        Vector<SyncSource> sources = new Vector<>();
        for (FileEntry e : selection(true))
            sources.add(new SyncSource(e.getName(), e.getType() == 1));
        if (sources.isEmpty() || !isConnected())
            return;
        String remoteDir = remoteDirectory();
        // The local destination is captured now, like the remote folder, before the thread starts.
        File dir = localPane.getCurrentDirectory();
        new Thread(() -> {
            new DirectoryTransferTask(this, sources, dir.getAbsolutePath(), remoteDir).run();
            localPane.refreshListing();
        }).start();
    }

    private String remoteDirectory() {
        try {
            synchronized (remoteLock) {
                // The server's actual folder is read under the lock. On any failure the last
                // requested folder is used, which may be null.
                return session.getDir();
            }
        } catch (Exception e) {
            return directory;
        }
    }

    /** A drop on the local pane: download. */
    public void onFirstOptionChanged() {
        downloadSelected();
    }

    /** A drop on the remote pane: upload. */
    public void onSecondOptionChanged() {
        uploadSelected();
    }

    // ---- the actions on files, through the window's dialogs

    public void showNewFolderDialog(boolean remote) {
        // The same RegionDialog, with an empty title, serves new folders on both sides.
        show(new RegionDialog(this, remote, getMainFrame(), ""));
    }

    public void showRenameDialog(boolean remote) {
        FileEntry e = selected(remote);
        if (e == null)
            return;
        // Kept so that closeInput can dispose of it after the rename or a cancel.
        inputDialog = new InputDialog(this, e, e.getName(), remote, getMainFrame(), "");
        show(inputDialog);
    }

    public void showDeleteDialog(boolean remote) {
        Vector<FileEntry> entries = selection(remote);
        if (entries.isEmpty())
            return;
        // The entries are captured now, so later selection changes do not alter what the
        // confirmation deletes.
        confirmedAction = () -> delete(entries, remote);
        show(new ConfirmDialog(this, getMainFrame(), ""));
    }

    private void show(JDialog d) {
        d.setVisible(true);
    }

    public void handleLocalInput(String name) {
        File dir = new File(localPane.getCurrentDirectory(), name);
        // mkdir makes a single level and returns false when the folder exists or its parent is
        // missing. Both outcomes are logged and the list is refreshed.
        if (dir.mkdir())
            log(dir.getAbsolutePath());
        else
            showError(dir.getAbsolutePath());
        localPane.refreshListing();
    }

    public void renameLocal(String oldName, String newName, FileEntry entry) {
        closeInput();
        File dir = localPane.getCurrentDirectory();
        File to = new File(dir, newName);
        // renameTo reports failure by returning false rather than throwing; the failure logs only
        // the old name.
        if (new File(dir, oldName).renameTo(to))
            log(to.getAbsolutePath());
        else
            showError(oldName);
        localPane.refreshListing();
    }

    public void cancelInput() {
        closeInput();
    }

    private void closeInput() {
        if (inputDialog != null)
            inputDialog.dispose();
        // Cleared afterwards, so a second call finds nothing to dispose.
        inputDialog = null;
    }

    /** CertificateDialog accepted the server's certificate: go on with what asked for it. */
    public void confirm() {
        runConfirmedAction();
    }

    /** The same, and the dialog that asked (the registered one) closes too. */
    public void confirmAndClose() {
        confirm();
        // The registered dialog is the last one passed to registerDialog, and it closes only after
        // the action has run.
        if (dialog != null)
            dialog.dispose();
    }

    /** Runs the action that the ConfirmDialog asked about. */
    public void runConfirmedAction() {
        Runnable action = confirmedAction;
        // Cleared before running: connect, run from the action, may store a new pending action for
        // another certificate, and that must survive. Clearing first also makes each action run at
        // most once.
        confirmedAction = null;
        if (action != null)
            action.run();
    }

    private void delete(Vector<FileEntry> entries, boolean remote) {
        for (FileEntry e : entries) {
            if (remote) {
                try {
                    synchronized (remoteLock) {
                        // Type 1 entries go through deleteDir and the rest through deleteFile. A
                        // failure is logged and the loop goes on to the next entry.
                        if (e.getType() == 1)
                            session.deleteDir(e.getName(), true);
                        else
                            session.deleteFile(e.getName());
                    }
                    log(e.getName());
                } catch (Exception ex) {
                    showError(ex.getMessage());
                }
                continue;
            }
            File f = new File(localPane.getCurrentDirectory(), e.getName());
            // A failed local delete logs the full path and the loop continues.
            if (FileUtils.deleteRecursively(f, true))
                log(f.getAbsolutePath());
            else
                showError(f.getAbsolutePath());
        }
        // A single refresh of that side runs after all entries are done.
        refresh(remote);
    }

    public void showError(String message) {
        // Errors only reach the log; no dialog is shown.
        log(message);
    }

    /** An info box (ConfirmDialog2) over the window; the message goes to the log too. */
    public void showMessage(String title, String message) {
        log(message);
        // The box appears only with a frame and is built on the event thread.
        if (getMainFrame() != null)
            SwingUtilities.invokeLater(() -> {
                ConfirmDialog2 box = new ConfirmDialog2(this, getMainFrame(), title, message);
                positionDialog(box);
                box.setVisible(true);
            });
    }

    // ---- the site manager and the preferences

    private SiteStorage siteStorage;
    private String startFolder;

    /** The protocols offered in the site form (the site profile's protocol values). */
    public String getProtocolList() {
        return "ftp ftps ftps-implicit sftp aftp webdav http https";
    }

    public void setSiteStorage(SiteStorage storage) {
        siteStorage = storage;
    }

    public SiteStorage getSiteStorage() {
        return siteStorage;
    }

    /** The site to connect to, by name. */
    public void setStartFolder(String name) {
        startFolder = name;
    }

    public void setLastFolder(String name) {
    }

    /** Opens the site manager on the site file in use. */
    public void showSiteManager() {
        new FtpDialog(this, getMainFrame(), "", true, 450).display();
    }

    public void showSettings() {
        new SettingsDialog(this, getMainFrame()).showDialog();
    }

    public String getStartFolder() {
        return startFolder;
    }

    /** The site of the window's session, or a blank one. */
    public SiteProfile getCurrentProfile() {
        // The blank profile is new on each call and is not stored.
        return profile != null ? profile : new SiteProfile();
    }

    public AppSettings getConnectionInfo() {
        return settings;
    }

    public void clearRemoteView() {
        if (remotePane != null)
            remotePane.setEntries(null);
    }

    public AppContext2 getLog() {
        return this;
    }

    public AppContext2 getLocalizer() {
        return this;
    }

    public String translate(String key) {
        return getMessage(key);
    }

    public String format(String key, Object[] args) {
        // MessageFormat fills placeholders: the text "{0} files" with args {3} gives "3 files". A
        // missing key becomes the pattern itself, and a single quote in the text acts as a quoting
        // character.
        return MessageFormat.format(getMessage(key), args);
    }

    public String getParameter(String key) {
        return getSetting(key);
    }

    public Color getBackground() {
        return panelColor;
    }

    public JFrame getFrame() {
        return getMainFrame();
    }

    public String getStartPath() {
        // The JVM's working directory.
        return System.getProperty("user.dir");
    }

    // the site form's parts that are shown and editable, and its start values
    public boolean isTreeVisible() { return true; }
    public boolean isHostVisible() { return true; }
    public boolean isHostEditable() { return true; }
    public boolean isPortVisible() { return true; }
    public boolean isRemoteDirVisible() { return true; }
    public boolean isPassphraseVisible() { return true; }
    public boolean isPassiveModeVisible() { return true; }
    public boolean isPassiveModeEditable() { return true; }
    public boolean isSecureVisible() { return true; }
    public boolean isSecureEditable() { return true; }
    public boolean isConnectionTypeVisible() { return true; }
    public boolean isConnectionTypeEditable() { return true; }
    public boolean isSecurityModeEditable() { return true; }
    public boolean isTimeoutVisible() { return true; }
    public boolean isStrictEditable() { return true; }
    public boolean isMirrorVisible() { return false; }
    public boolean isMirrorPathVisible() { return false; }
    public boolean isTunnelVisible() { return false; }
    public boolean isTunnelSelected() { return false; }
    public boolean isUserPanelVisible() { return true; }
    public boolean isTransferModeVisible() { return true; }
    public boolean isOptionsVisible() { return true; }
    public boolean isKeyEnabled() { return true; }
    public boolean isAdvancedVisible() { return true; }
    public boolean isAdvancedEnabled() { return true; }
    public boolean isConnectionVisible() { return true; }
    public boolean isHiddenOptionVisible() { return true; }
    public boolean isHiddenSelected() { return false; }
    public boolean isDetailsTabVisible() { return true; }
    public boolean isOptionsTabVisible() { return true; }
    public boolean isCredentialsTabVisible() { return true; }
    public boolean isAutoConnect() { return false; }
    public boolean isSslEnabled() { return false; }
    public boolean isUseProxy() { return false; }
    public boolean hasCustomWidth() { return false; }
    public int getCustomWidth() { return 0; }
    public String getLabel() { return null; }
    public String getCommentPath() { return null; }
    public String getNotes() { return null; }
    public String getRemotePath() { return null; }
    public String getProxyHost() { return null; }
    public String getProxyUser() { return null; }
    public String getSecurityMode() { return null; }
    public byte[] getSshKeyData() { return null; }
    /**
     * 45000 ms, that is 45 seconds, the same as the read timeout.
     */
    public long getConnectTimeout() { return 45000L; }
    public long getReadTimeout() { return 45000L; }
    public Long getInterval() { return 0L; }
}
