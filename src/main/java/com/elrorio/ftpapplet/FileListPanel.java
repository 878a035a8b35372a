/*
 * Shows local directory entries in a four-column Swing table with a sortable header, a popup menu
 * and drag support, all configured from a shared AppContext2. A new listing arrives through
 * setItems, is stored in items and is applied to the table later on the event thread by
 * ItemsUpdater. Mouse and key events on the table change the selection, and the code then turns
 * the context's upload, delete, rename and open actions on or off to match. A double click either
 * opens a directory through the context or uploads a file. Static accessors at the end give helper
 * classes in the package read access to the panel's private state.
 */
package com.elrorio.ftpapplet;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Scrollbar;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class FileListPanel
  extends AbstractFilePanel
  implements MouseListener
{
  private JTable table;
  private JScrollPane scrollPane;
  /**
   * Shared application state, used for messages, display options, connection checks and enabling
   * toolbar actions.
   */
  private AppContext2 context;
  private SizeCellRenderer iconRenderer;
  private DateCellRenderer sorter;
  private dateRendererType dateRenderer;
  private FilePopupMenu popupMenu;
  private HeaderRenderer headerRenderer;
  /**
   * Stays null until initTable runs, so the constructor sets it on the scroll pane only after
   * initTable.
   */
  private ToggleOptionA transferHandler = null;
  
  /**
   * Base directory used to resolve entry names on double click, so it must be set before a
   * directory entry is opened.
   */
  private File currentDirectory;
  
  private FileTableModel tableModel;
  
  private String nameHeader;
  
  private String sizeHeader;
  
  private String dateHeader;
  
  private String typeHeader;
  
  /**
   * Latest listing handed to setItems, which ItemsUpdater reads back through getItemsOf.
   */
  private Vector items;
  
  public FileListPanel(AppContext2 context, MessageBundle messages)
  {
    super(context);
    this.context = context;
    setLayout(new GridLayout(1, 0));
    this.iconRenderer = new SizeCellRenderer(context);
    this.sorter = new DateCellRenderer(context);
    this.dateRenderer = new dateRendererType(context);
    // The model must exist before initLabels, which writes the column names into it.
    this.tableModel = new FileTableModel();
    this.headerRenderer = new HeaderRenderer(context);
    initLabels();
    this.table = new FileTable(this, this.tableModel);
    // The sorter is bound to this table and header, and it receives header mouse clicks as a
    // listener.
    TableSorter tableSorter = this.tableModel.getSorter();
    tableSorter.setTable(this.table);
    tableSorter.setHeaderRenderer(this.headerRenderer);
    this.table.getTableHeader().addMouseListener(this.tableModel.getSorter());
    this.popupMenu = new FilePopupMenu("", messages, context, false);
    
    initTable();
    
    updateHeaderRenderers();
    
    context.registerPopupMenu(this, this.popupMenu);
    
    this.table.addKeyListener(new TableKeyHandler(this));
    
    this.table.setIntercellSpacing(new Dimension(0, 0));
    applyTableColors();
    // Wrapping the table in a scroll pane gives it a viewport parent, which the calls on getParent
    // below depend on.
    this.scrollPane = new JScrollPane(this.table);
    this.scrollPane.setTransferHandler(this.transferHandler);
    // The viewport is 200 pixels wide; its height comes from the context.
    this.table.setPreferredScrollableViewportSize(new Dimension(200, this.context.getListHeight()));
    
    this.table.getParent().setBackground(Color.WHITE);
    // Clicks on the empty viewport area below the last row also reach this panel's mouse handlers.
    this.table.getParent().addMouseListener(this);
    add(this.scrollPane);
    initPanel();
  }
  
  public FilePopupMenu getPopupMenu()
  {
    return this.popupMenu;
  }
  
  /**
   * The table is not changed here: invokeLater runs ItemsUpdater on the event dispatch thread.
   * clearItems passes null through this method.
   */
  public void setItems(Vector newItems)
  {
    this.items = newItems;
    SwingUtilities.invokeLater(new ItemsUpdater(this));
  }
  
  public void setCurrentDirectory(File directory)
  {
    this.currentDirectory = directory;
  }
  
  public File getCurrentDirectory()
  {
    return this.currentDirectory;
  }
  
  public void updateHeaderRenderers()
  {
    this.table.getColumnModel().getColumn(0).setHeaderRenderer(this.headerRenderer);
    this.table.getColumnModel().getColumn(1).setHeaderRenderer(this.headerRenderer);
    this.table.getColumnModel().getColumn(2).setHeaderRenderer(this.headerRenderer);
    this.table.getColumnModel().getColumn(3).setHeaderRenderer(this.headerRenderer);
  }
  
  /**
   * Each column gets the panel's preferred width times its share of the weight total; weights must
   * have at least one entry per column. With weights 8, 48, 19 and 25 (total 100) and a width of
   * 400, the columns get 32, 192, 76 and 100. If every weight is zero, the division yields NaN and
   * the cast gives a width of 0.
   */
  public void setColumnWidths(double[] weights)
  {
    double d = 0.0D;
    Dimension preferredSize = getPreferredSize();
    int i = 0;
    // sum of all column weights
    while (i < this.table.getColumnModel().getColumnCount())
    {
      d += weights[i];
      i++;
    }
    for (i = 0; i < this.table.getColumnModel().getColumnCount(); i++)
    {
      this.table.getColumnModel().getColumn(i).setPreferredWidth((int)(preferredSize.width * (weights[i] / d)));
    }
  }
  
  public JTable getTable()
  {
    return this.table;
  }
  
  public FileTableModel getTableModel()
  {
    return this.tableModel;
  }
  
  /**
   * mousePressed also calls handleClick, so a single click runs it twice, once on press and once
   * on click.
   */
  public void mouseClicked(MouseEvent event)
  {
    if (event.getClickCount() == 1) {
      handleClick(event);
    }
    if (event.getClickCount() == 2) {
      openSelectedEntry(event);
    }
  }
  
  public void mouseEntered(MouseEvent event) {}
  
  public void mouseExited(MouseEvent event) {}
  
  public void mousePressed(MouseEvent event)
  {
    handleClick(event);
  }
  
  public void mouseReleased(MouseEvent event)
  {
    // The selection-driven action state is refreshed before the menu appears. showPopupMenu shows
    // the menu only if this release is the platform's popup trigger.
    if (SwingUtilities.isRightMouseButton(event)) {
      if (this.table.isEnabled())
      {
        updateSelection();
        showPopupMenu(event);
      }
    }
  }
  
  /**
   * Any exception while creating or starting the thread is ignored, and the current listing stays
   * as it is.
   */
  public void refreshListing()
  {
    try
    {
      new RefreshThread(this.context, this).start();
    }
    catch (Exception ignored) {}
  }
  
  public void deselectEntry(FileEntry entry)
  {
    // Unselects only the entry's own row, leaving other selected rows as they are.
    this.table.getSelectionModel().removeSelectionInterval(entry.getRow(), entry.getRow());
  }
  
  public void clearItems()
  {
    setItems((Vector)null);
  }
  
  protected Adjustable createScrollbar(int orientation)
  {
    return new Scrollbar(orientation);
  }
  
  /**
   * Each setting is applied only when the context supplies a non-null value; otherwise the table
   * keeps its default. The list selection background is set after the selection background, so it
   * takes effect when both are given.
   */
  private void applyTableColors()
  {
    Object value = this.context.getListBackground();
    if (value != null) {
      this.table.setBackground(this.context.getListBackground());
    }
    value = this.context.getListForeground();
    if (value != null) {
      this.table.setForeground(this.context.getListForeground());
    }
    value = this.context.getListGridColor();
    if (value != null) {
      this.table.setGridColor((Color)value);
    }
    value = this.context.getSelectionBackground();
    if (value != null) {
      this.table.setSelectionBackground((Color)value);
    }
    value = this.context.getSelectionForeground();
    if (value != null) {
      this.table.setSelectionForeground((Color)value);
    }
    value = this.context.getListSelectionBackground();
    if (value != null) {
      this.table.setSelectionBackground((Color)value);
    }
    // The option strings go through Boolean.valueOf, so any text other than a case-insensitive
    // "true" turns the lines off. The vertical and horizontal settings come after setShowGrid and
    // override it for their own direction.
    value = this.context.getOption(this.strings[6]);
    if (value != null)
    {
      boolean bool = Boolean.valueOf(this.context.getOption(this.strings[6])).booleanValue();
      this.table.setShowGrid(bool);
    }
    value = this.context.getOption(this.strings[7]);
    if (value != null)
    {
      boolean bool = Boolean.valueOf(this.context.getOption(this.strings[7])).booleanValue();
      this.table.setShowVerticalLines(bool);
    }
    value = this.context.getOption(this.strings[5]);
    if (value != null)
    {
      boolean bool = Boolean.valueOf(this.context.getOption(this.strings[5])).booleanValue();
      this.table.setShowHorizontalLines(bool);
    }
  }
  
  /**
   * Upload, delete and rename are always switched together.
   */
  private void setToolbarEnabled(boolean enabled)
  {
    this.context.setUploadEnabled(enabled);
    this.context.setDeleteEnabled(enabled);
    this.context.setRenameEnabled(enabled);
    this.context.setDeleteEnabled(enabled);
  }
  
  private void setStatusEnabled(boolean enabled)
  {
    this.context.setOpenEnabled(enabled);
  }
  
  protected void initLabels()
  {
    // Message keys map to columns in this order: name 0, size 1, date 2, type 3.
    this.nameHeader = this.context.getMessage(this.strings[0]);
    this.sizeHeader = this.context.getMessage(this.strings[2]);
    this.dateHeader = this.context.getMessage(this.strings[3]);
    this.typeHeader = this.context.getMessage(this.strings[1]);
    this.tableModel.setColumnName(this.nameHeader, 0);
    this.tableModel.setColumnName(this.sizeHeader, 1);
    this.tableModel.setColumnName(this.dateHeader, 2);
    this.tableModel.setColumnName(this.typeHeader, 3);
  }
  
  protected void reloadTable()
  {
    this.nameHeader = this.context.getMessage(this.strings[0]);
    this.sizeHeader = this.context.getMessage(this.strings[2]);
    this.dateHeader = this.context.getMessage(this.strings[3]);
    this.typeHeader = this.context.getMessage(this.strings[1]);
    this.tableModel.setColumnName(this.nameHeader, 0);
    this.tableModel.setColumnName(this.sizeHeader, 1);
    this.tableModel.setColumnName(this.dateHeader, 2);
    this.tableModel.setColumnName(this.typeHeader, 3);
    // A structure change can rebuild the table's columns, so the widths and header renderers are
    // applied again afterwards.
    this.tableModel.fireTableStructureChanged();
    setColumnWidths(new double[] { 8.0D, 48.0D, 19.0D, 25.0D });
    updateHeaderRenderers();
    this.popupMenu.reloadLabels();
  }
  
  private void initTable()
  {
    this.table.setDragEnabled(true);
    this.transferHandler = new ToggleOptionA(this.context);
    this.table.setTransferHandler(this.transferHandler);
    this.table.setAutoResizeMode(32);
    // More than one range of rows can be selected. Actions that need a single entry check the
    // selected row count.
    this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
    this.table.addMouseListener(this);
  }
  
  private void openSelectedEntry(AWTEvent event)
  {
    if (this.table.isEnabled())
    {
      FileEntry entry = null;
      // Only the first selected row is used. The model returns that row's FileEntry from column 1.
      int row = this.table.getSelectedRow();
      if (row >= 0)
      {
        entry = (FileEntry)this.tableModel.getValueAt(row, 1);
        // type 1 entries are navigated into
        if (entry.getType() == 1)
        {
          // The entry name held in strings[4] goes to the parent directory instead of into a
          // child. At a root, where getParent returns null, the current directory is reopened.
          if (!entry.getName().equals(this.strings[4]))
          {
            File file = new File(this.currentDirectory, entry.getName());
            this.context.openLocalDirectory(file);
          }
          else
          {
            String parent = this.currentDirectory.getParent();
            File directory = parent == null ? this.currentDirectory : new File(parent);
            this.context.openLocalDirectory(directory);
          }
          return;
        }
        // A type 0 entry is uploaded only when the client is connected, uploads are allowed and
        // double-click upload is enabled. Other types do nothing.
        if (entry.getType() == 0) {
          if (this.context.isConnected()) {
            if (this.context.isUploadAllowed()) {
              if (this.context.isDoubleClickUploadEnabled()) {
                this.context.uploadSelected();
              }
            }
          }
        }
      }
    }
  }
  
  protected void updateSelection()
  {
    int row = this.table.getSelectedRow();
    if (row >= 0)
    {
      FileEntry entry = (FileEntry)this.tableModel.getValueAt(row, 1);
      // Selecting the special strings[4] entry disables upload, delete and rename.
      if (!entry.getName().equals(this.strings[4])) {
        setToolbarEnabled(true);
      } else {
        setToolbarEnabled(false);
      }
      // Open is enabled only for a type 0 entry when exactly one row is selected. With several
      // type 0 rows selected, the open state is left as it was.
      if (entry.getType() == 0)
      {
        if (this.table.getSelectedRowCount() == 1) {
          setStatusEnabled(true);
        }
      }
      else
      {
        setStatusEnabled(false);
      }
    }
  }
  
  private void handleClick(AWTEvent event)
  {
    if (this.table.isEnabled())
    {
      // The context is told about the change before any action state is recomputed.
      fireSelectionChanged();
      int count = this.table.getSelectedRowCount();
      if (count == 1)
      {
        updateSelection();
      }
      else if (count > 0)
      {
        setToolbarEnabled(true);
        setStatusEnabled(false);
      }
      else
      {
        setToolbarEnabled(false);
        setStatusEnabled(false);
      }
    }
  }
  
  private void showPopupMenu(MouseEvent event)
  {
    if (this.table.isEnabled())
    {
      if (event.isPopupTrigger())
      {
        if (this.context.isPopupMenuEnabled()) {
          this.popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
        return;
      }
    }
  }
  
  private void fireSelectionChanged()
  {
    this.context.selectionChanged();
  }
  
  /**
   * Eight lookup strings: indices 0 to 3 are the column header message keys, 4 is the special
   * entry name, and 5 to 7 name the line-visibility options.
   */
  private static final String[] strings = (new String[8]);
  
  static
  {
    initStrings();
  }
  
  private static void initStrings()
  {
    FileListPanel.strings[0] = decode("".toCharArray()).intern();
    FileListPanel.strings[1] = decode("".toCharArray()).intern();
    FileListPanel.strings[2] = decode("".toCharArray()).intern();
    FileListPanel.strings[3] = decode("".toCharArray()).intern();
    FileListPanel.strings[4] = decode("".toCharArray()).intern();
    FileListPanel.strings[5] = decode("".toCharArray()).intern();
    FileListPanel.strings[6] = decode("".toCharArray()).intern();
    FileListPanel.strings[7] = decode("".toCharArray()).intern();
  }
  
  // XOR-decodes an encoded string literal in place
  private static String decode(char[] chars)
  {
    int i = chars.length;
    for (int j = 0; j < i; j++)
    {
      // The key repeats every five characters, so the sixth character is combined with the first
      // key character again. The array is changed in place before the String is built.
      chars[j] = 
        ((char)(chars[j] ^ " Z\u001BQ3".charAt(j % 5)));
    }
    return new String(chars);
  }
  
  /**
   * These package-level accessors give renderers and handlers in this package access to the
   * panel's private fields.
   */
  static JTable getTableOf(FileListPanel panel)
  {
    return panel.table;
  }
  
  static String getDateHeaderOf(FileListPanel panel)
  {
    return panel.dateHeader;
  }
  
  static SizeCellRenderer getIconRendererOf(FileListPanel panel)
  {
    return panel.iconRenderer;
  }
  
  static String getTypeHeaderOf(FileListPanel panel)
  {
    return panel.typeHeader;
  }
  
  static DateCellRenderer getSorterOf(FileListPanel panel)
  {
    return panel.sorter;
  }
  
  static String getSizeHeaderOf(FileListPanel panel)
  {
    return panel.sizeHeader;
  }
  
  static dateRendererType getDateRendererOf(FileListPanel panel)
  {
    return panel.dateRenderer;
  }
  
  static AppContext2 getContextOf(FileListPanel panel)
  {
    return panel.context;
  }
  
  /**
   * Lets other classes in the package run the same open action as a double click.
   */
  static void openSelectedEntryOf(FileListPanel panel, AWTEvent event)
  {
    panel.openSelectedEntry(event);
  }
  
  static Vector getItemsOf(FileListPanel panel)
  {
    return panel.items;
  }
  
  static FileTableModel getTableModelOf(FileListPanel panel)
  {
    return panel.tableModel;
  }
}
