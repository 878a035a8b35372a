/*
 * Assembles the transfer console. A top tabbed pane holds a transfers tab and a log tab. The
 * transfers tab is a bottom tabbed pane of three single-selection tables backed by
 * TransferTableModels, and the log tab holds a read-only text area with a popup menu. The
 * constructor runs init once, which creates the log area, then the menu, then the tabs; the tabs
 * step wires the three models into one TransferManager and its event handler. Package classes
 * reach private parts through the static accessors, and the static paused flag changes which
 * branches run.
 */
package com.elrorio.ftpapplet.console;

import com.elrorio.ftpapplet.AppContext2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TransferPanel extends JPanel {

    private static final long maxLogSize = 0x1400000L;
    
    private AppContext2 owner;

    private JTable firstTable = null;
    private JTable secondTable = null;
    private JTable thirdTable = null;
    private TransferTableModel firstModel = null;
    private TransferTableModel secondModel = null;
    private TransferTableModel thirdModel = null;
    private TransferManager transferManager = null;

    private LogPopupMenu popupMenu = null;

    private JTextArea logArea = null;
    private ConsoleStream logWriter;
    private boolean logEnabled = true;

    private JTabbedPane tabs;

    /**
     * Label and message keys, built at class load by XORing with a key that repeats every five
     * positions. Indices 0 and 1 title the log and transfers tabs, 3 and 4 the popup items, and 5
     * to 7 the three transfer tabs.
     */
    private static final String strings[];

    // Decodes the string table
    static {
        String as[] = { "", "", "", "", "", "", "", "" };
        for (int n = 0; n < as.length; n++) {
            char ac[] = as[n].toCharArray();
            for (int i = 0; i < ac.length; i++)
                ac[i] ^= switch (i % 5) {
                    case 0:
                        yield '0';
                    case 1:
                        yield 'W';
                    case 2:
                        yield '\r';
                    case 3:
                        yield '\037';
                    default:
                        yield 'U';
                };
            as[n] = (new String(ac)).intern();
        }
        strings = as;
    }

    public TransferPanel(AppContext2 owner) {
        super();
        // Replaced by a BorderLayout in init before any child is added.
        setLayout(new GridLayout(1, 0));
        this.owner = owner;
        init();
    }

    private void init() {
        // The log area must exist before createMenu, whose listener is bound to it; calling them
        // the other way round would give that listener a null area.
        createLogArea();
        createMenu();
        setLayout(new BorderLayout());
        // Tabs are built only when not paused and when the owner enables the panel; the preferred
        // width is kept and only the height comes from the owner.
        if (!paused && owner.isTransferPanelEnabled()) {
            add(createTabs(), "Center");
            setPreferredSize(new Dimension(getPreferredSize().width, owner.getTransferPanelHeight()));
        }
        setBackground(owner.getBackgroundColor());
    }

    private JTabbedPane createTabs() {
        JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
        tabbedPane.setForeground(owner.getForegroundColor());
        tabbedPane.setBackground(owner.getBackgroundColor());
        // The tables, models and TransferManager are built here even when the transfers tab is not
        // added, so they exist whenever createTabs runs.
        JComponent panel1 = createTransferTabs();
        JComponent panel2 = this;
        if (!paused) {
            if (owner.isTransfersTabEnabled()) {
                tabbedPane.addTab(owner.getLabel(strings[1]), panel1);
            }
            // createLogPanel is what creates logWriter, so getLogStream and clearLog depend on
            // this branch having run.
            panel2 = createLogPanel();
        }
        if (owner.isLogTabEnabled()) {
            tabbedPane.addTab(owner.getLabel(strings[0]), panel2);
        }
        return tabbedPane;
    }

    private void createMenu() {
        // Both items share one listener bound to the log area, and the listener tells them apart
        // by their action commands.
        LogMenuListener menuListener = new LogMenuListener(logArea);
        popupMenu = new LogPopupMenu();
        JMenuItem item;
        item = new JMenuItem(owner.getMessages().getMessage(strings[3]));
        item.setActionCommand(LogPopupMenu.FIRST_COMMAND);
        item.addActionListener(menuListener);
        popupMenu.add(item);
        item = new JMenuItem(owner.getMessages().getMessage(strings[4]));
        item.setActionCommand(LogPopupMenu.SECOND_COMMAND);
        item.addActionListener(menuListener);
        popupMenu.add(item);
    }

    private void createLogArea() {
        logArea = new JTextArea();
        logArea.setOpaque(true);
        logArea.setBackground(owner.getLogBackgroundColor());
        logArea.setForeground(owner.getLogForegroundColor());
        logArea.setLineWrap(false);
        logArea.setVisible(true);
        // Users cannot type into the log; its text is changed by code such as clearLog.
        logArea.setEditable(false);
        logArea.setWrapStyleWord(true);
        logArea.addMouseListener(new LogAreaMouseListener(this));
    }

    private JComponent createLogPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(owner.getBackgroundColor());
        panel.setLayout(new BorderLayout());
        // ConsoleStream writes into logArea; clearLog later changes its echo setting through
        // setEchoEnabled.
        logWriter = new ConsoleStream(logArea, true);

        JScrollPane scroll;
        scroll = new JScrollPane(logArea);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        panel.add(scroll, "Center");
        return panel;
    }

    /**
     * Shared by every panel and read by the title listeners and IconLabelPanel. Most checks happen
     * while components are built, so setting it later affects only code that runs afterwards.
     */
    public static boolean paused = false;

    private JComponent createTransferTabs() {
        // Also stored in tabs, which setTitleOf and tabsOf read.
        JTabbedPane tabbedPane = tabs = new JTabbedPane(SwingConstants.BOTTOM);
        tabs.setBackground(owner.getBackgroundColor());
        tabs.setForeground(owner.getForegroundColor());

        firstModel = new TransferTableModel(owner);
        // Each model gets its own listener, which retitles that model's tab when its contents
        // change.
        firstModel.addTableModelListener(new FirstTabTitleListener(this));

        secondModel = new TransferTableModel(owner);
        secondModel.addTableModelListener(new SecondTabTitleListener(this));

        thirdModel = new TransferTableModel(owner);
        thirdModel.addTableModelListener(new ThirdTabTitleListener(this));

        // One manager drives all three models. The handler and the manager refer to each other, so
        // setEventHandler must come after the handler is built.
        transferManager = new TransferManager(owner, firstModel, secondModel, thirdModel);

        TransferEventHandler handler = new TransferEventHandler(owner.getMessages(), transferManager);
        transferManager.setEventHandler(handler);

        TabMouseListener tml = new TabMouseListener(this);
        // Tabs are inserted at indices 0, 1 and 2 in that order, using label keys 6, 5 and 7.
        tabbedPane.insertTab(owner.getLabel(TransferPanel.strings[6]), null,
                createFirstTablePane(tml), null, 0);
        tabbedPane.insertTab(owner.getLabel(TransferPanel.strings[5]), null,
                createSecondTablePane(tml), null, 1);
        tabbedPane.insertTab(owner.getLabel(TransferPanel.strings[7]), null,
                createThirdTablePane(tml), null, 2);
        // This variable first holds the first tab's visibility and is then reused for the second
        // tab's.
        boolean showSystemLog = owner.isFirstTransferTabVisible();
        if (!paused) {
            if (!showSystemLog) tabbedPane.removeTabAt(0);
            showSystemLog = owner.isSecondTransferTabVisible();
        }

        // Which index holds the second tab depends on the earlier removal. With all three tabs
        // present it is index 1; if the first tab was removed, two tabs remain and it has moved to
        // index 0. When paused, no tab was removed and the first tab's flag decides this step.
        if (!showSystemLog) {
            if (tabs.getTabCount() == 3) {
                tabs.removeTabAt(1);
            } else if (tabs.getTabCount() == 2) {
                tabs.removeTabAt(0);
            }
        }
        return tabs;
    }

    public JTable getSecondTable() {
        return secondTable;
    }

    public JTable getSecondTableView() {
        return secondTable;
    }

    public JTable getThirdTable() {
        return thirdTable;
    }

    private JScrollPane createThirdTablePane(MouseListener tml) {
        JScrollPane scroll;
        thirdTable = new JTable(thirdModel);
        thirdTable.addMouseListener(tml);
        thirdTable.setRowSelectionAllowed(true);
        thirdTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 1 gets a text renderer, so the model must have at least two columns.
        thirdTable.getColumnModel().getColumn(1).setCellRenderer(new TextCellRenderer());

        scroll = new JScrollPane(thirdTable);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setBackground(owner.getBackgroundColor());
        return scroll;
    }

    private JScrollPane createSecondTablePane(MouseListener tml) {
        JScrollPane scroll;
        secondTable = new JTable(secondModel);
        secondTable.addMouseListener(tml);
        secondTable.setRowSelectionAllowed(true);
        secondTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        secondTable.getColumnModel().getColumn(1).setCellRenderer(new TextCellRenderer());

        scroll = new JScrollPane(secondTable);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setBackground(owner.getBackgroundColor());
        return scroll;
    }

    private JScrollPane createFirstTablePane(MouseListener tml) {
        JScrollPane scroll;
        firstTable = new JTable(firstModel);
        firstTable.addMouseListener(tml);
        firstTable.setRowSelectionAllowed(true);
        firstTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        firstTable.getColumnModel().getColumn(1).setCellRenderer(new TextCellRenderer());
        // Only the first table gets a progress renderer in column 3, 50-pixel rows and no vertical
        // grid lines, so its model needs at least four columns.
        firstTable.getColumnModel().getColumn(3).setCellRenderer(new ProgressCellRenderer());
        firstTable.setRowHeight(50);
        firstTable.setShowVerticalLines(false);

        scroll = new JScrollPane(firstTable);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setBackground(owner.getBackgroundColor());
        return scroll;
    }

    /**
     * Revalidates and repaints the first and second tables only. Both must already exist, which
     * means createTransferTabs must have run.
     */
    public synchronized void refreshTables() {
        firstTable.invalidate();
        firstTable.revalidate();
        firstTable.repaint();

        secondTable.invalidate();
        secondTable.revalidate();
        secondTable.repaint();
    }

    public synchronized void logMessage(String message) {
        // Posts the message to the event dispatch thread, so callers may be on any thread; the
        // lock covers only the posting, not the later write.
        SwingUtilities.invokeLater(new LogMessageTask(this, message));
    }

    public synchronized void clearLog(boolean write2Log) {
        // Echo is set before the area is emptied; logWriter is null until createLogPanel has run.
        logWriter.setEchoEnabled(write2Log);
        logArea.setText("");
    }

    public PrintStream getLogStream() {
        return logWriter;
    }

    /**
     * Uses the panel's lock, the same lock as the other synchronized logging and model methods.
     */
    public synchronized boolean isLogEnabled() {
        return logEnabled;
    }

    public synchronized void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public synchronized void clearModels() {
        // The models are null until createTransferTabs has run.
        firstModel.clear();
        secondModel.clear();
        thirdModel.clear();
    }

    public TransferTableModel getFirstModel() {
        return firstModel;
    }

    public TransferTableModel getSecondModel() {
        return secondModel;
    }

    public TransferManager getTransferManager() {
        return transferManager;
    }

    public void logFile(File file) {
        // Posts to the event dispatch thread like logMessage, but without taking the panel's lock.
        SwingUtilities.invokeLater(new LogFileTask(this, file));
    }

    
    /**
     * These package-level accessors let listener and task classes in this package read private
     * fields without adding public getters.
     */
    static LogPopupMenu popupOf(TransferPanel panel) {
        return panel.popupMenu;
    }

    
    static AppContext2 ownerOf(TransferPanel panel) {
        return panel.owner;
    }

    
    static JTabbedPane tabsOf(TransferPanel panel) {
        return panel.tabs;
    }

    // titles the tab that holds the table, if it is shown
    static void setTitleOf(TransferPanel panel, JTable table, String title) {
        // The table sits inside a JScrollPane, and that pane is the tab's component, so the lookup
        // goes through the table's scroll pane ancestor. For a removed tab the index is -1 and no
        // title is set.
        int index = panel.tabs.indexOfComponent(SwingUtilities.getAncestorOfClass(JScrollPane.class, table));
        if (index != -1) panel.tabs.setTitleAt(index, title);
    }

    
    static JTable firstTableOf(TransferPanel panel) {
        return panel.firstTable;
    }

    
    static JTable secondTableOf(TransferPanel panel) {
        return panel.secondTable;
    }

    
    static JTable thirdTableOf(TransferPanel panel) {
        return panel.thirdTable;
    }

    
    static TransferManager transferManagerOf(TransferPanel panel) {
        return panel.transferManager;
    }

    
    static JTextArea logAreaOf(TransferPanel panel) {
        return panel.logArea;
    }
}
