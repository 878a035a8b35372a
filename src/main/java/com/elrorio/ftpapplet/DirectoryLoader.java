/*
 * Runs on its own thread to fetch one remote directory listing through the controller's session,
 * filter and sort it, and hand the resulting rows to the view. run connects if needed, locks the
 * UI, and obtains entries through listDirectory, which may return a server-held listing, a
 * per-directory cache hit or a fresh session listing. The entries are split into directories,
 * hidden entries and plain files, each group is sorted and turned into FileEntry rows after a
 * leading parent row, and the view receives them. The cancelled flag, set by interrupt, is checked
 * inside each loop so a load can stop between entries.
 */
package com.elrorio.ftpapplet;

import com.elrorio.filetransfer.FileTransferException;
import com.elrorio.filetransfer.RemoteFile;
import com.elrorio.filetransfer.TransferSession;
import com.elrorio.util.events.listener.Event;
import com.elrorio.util.events.listener.EventListener;

import java.awt.Cursor;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class DirectoryLoader extends Thread implements EventListener {
  AppContext2 controller;
  DirectoryView view;
  /**
   * Set only by interrupt and polled by every per-entry loop in run; once true, run returns early.
   */
  boolean cancelled = false;
  /**
   * True from construction until run's finally block or interrupt clears it.
   */
  boolean running = true;
  private static final String entryIconPath;
  private static final String folderIconPath;
  private static final String linkIconPath;
  private static final String[] messages;

  static {
    linkIconPath = decode("");
    folderIconPath = decode("");
    entryIconPath = decode("");
    messages = new String[] {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
  }

  // Constant strings are stored XOR-obfuscated with a five-value rolling key.
  private static String decode(String value) {
    // Each character is XORed with one of five values picked by its index modulo 5, so the same
    // call reverses itself; the result is interned.
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 102;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 68;
          break;
        default:
          key = 98;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public DirectoryLoader(AppContext2 context, DirectoryView view) {
    this.controller = context;
    this.view = view;
  }

  @Override
  public void interrupt() {
    this.cancelled = true;
    this.running = false;
    this.controller.cancelLoading();
  }

  /**
   * Collapses the path to an absolute form ending in a slash: empty segments from repeated slashes
   * are dropped, and a segment equal to messages[2] removes the one before it. For example
   * "/a//b/" becomes "/a/b/", and an empty path becomes "/".
   */
  private String normalizePath(String path) {
    path = path.replace("", "");
    path = path.trim();
    StringBuilder buffer = new StringBuilder();
    Vector<String> elements = new Vector<>();
    Vector<String> tokens = new Vector<>();

    try {
      String[] parts = path.split("/");

      for (int i = 0; i < parts.length; i++) {
        if (parts[i].length() > 0) {
          elements.add(parts[i]);
        }
      }

      for (int i = 0; i < elements.size(); i++) {
        String e = elements.get(i).toString().trim();
        if (e.equals(messages[2])) {
          // a parent reference drops the previous segment
          if (tokens.size() - 1 >= 0) {
            tokens.remove(tokens.size() - 1);
          }
        } else {
          tokens.add(e);
        }
      }

      buffer.append("/");

      for (int i = 0; i < tokens.size(); i++) {
        buffer.append(tokens.elementAt(i));
        buffer.append("/");
      }
    } catch (Exception e) {
      this.controller.showError(messages[5] + e.getMessage());
    }

    String result = buffer.toString();
    // The buffer is empty only if an exception came before the leading slash was appended, and
    // then the trimmed input is returned unchanged.
    result = result.length() > 0 ? result : path;
    return result;
  }

  /**
   * Returns the raw RemoteFile entries for a directory; restoreOnException is the directory
   * written back to the controller and session if anything in the main block throws.
   */
  private Vector listDirectory(String directory, String restoreOnException) throws Exception {
    Vector entries = new Vector();
    // When caching, a non-null server listing is returned directly, skipping normalization and the
    // cache; otherwise the controller reconnects before listing.
    if (this.controller.isCaching()) {
      Vector listing = this.getServerListing();
      if (listing != null) {
        return listing;
      }
    } else {
      this.controller.reconnect();
    }

    try {
      directory = this.normalizePath(directory);
      this.controller.setDirectory(directory);
      if (!this.controller.isCaching()) {
        this.controller.getSession().setDir(directory);
      }

      // The cache is keyed by the normalized path, so "/a//b" and "/a/b/" share one entry.
      if (this.controller.isCacheEnabled() == true && this.controller.getCache().containsKey(directory)) {
        return (Vector) this.controller.getCache().get(directory);
      } else {
        Enumeration listing = null;

        try {
          listing = this.controller.getSession().getDirListing();
        } catch (Exception e) {
          e.printStackTrace();
        }

        // A failed listing call is only printed, so it reaches the caller as an empty directory,
        // not an exception.
        if (listing == null) {
          return new Vector();
        } else {
          while (listing.hasMoreElements()) {
            entries.add(listing.nextElement());
          }

          if (this.controller.isCacheEnabled()) {
            this.controller.getCache().put(directory, entries);
          }

          return entries;
        }
      }
    } catch (Exception e2) {
      this.controller.setDirectory(restoreOnException);
      this.controller.getSession().setDir(restoreOnException);
      throw e2;
    }
  }

  /**
   * Returns null when the controller has no listing, after asking it to reconnect; listDirectory
   * then falls through to a normal listing.
   */
  private Vector getServerListing() throws FileTransferException {
    Vector result = null;
    if (this.controller.hasListing()) {
      this.controller.prepareListing();
      result = ((TransferSession) this.controller.getSession()).getCachedListing();
    } else {
      this.controller.reconnect();
    }

    return result;
  }

  @Override
  public void run() {
    this.controller.beginLoad();
    boolean error = false;
    boolean filterActive = false;
    String errorMessage = null;

    try {
      if (!this.controller.getSession().isConnected()) {
        this.controller.connect();
      }

      if (this.controller.isCaching()) {
        String dir = ((TransferSession) this.controller.getSession()).getDir();
        // A non-blank session directory clears the loading-root flag; a null or blank one sets it.
        if (dir != null && !dir.trim().isEmpty() && !dir.trim().equals("")) {
          this.controller.setLoadingRoot(false);
        } else {
          this.controller.setLoadingRoot(true);
        }
      }

      // The UI stays locked until the finally block restores the cursor and finishLoad runs.
      this.controller.getOwnerComponent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      this.controller.setToolbarEnabled(false);
      this.controller.setMenuEnabled(false);
      this.controller.setTreeEnabled(false);
      this.controller.setButtonsEnabled(false);
      this.controller.setBusy(false);
      String directory = "";

      try {
        directory = this.controller.getSession().getDir();
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // Passed to listDirectory as the directory to restore if listing fails.
      String restoreDirectory = this.controller.getDefaultFilter();
      if (directory != null) {
        if (!directory.trim().isEmpty()) {
          this.controller.setLastDirectory(directory);
        }
      }

      Vector list = this.listDirectory(directory, restoreDirectory);
      // The root "/" is kept as is; any other trailing slash is dropped for display, so "/home/"
      // becomes "/home".
      if (directory != null && directory.endsWith("/") && !directory.equals("/")) {
        directory = directory.substring(0, directory.length() - 1);
      }

      this.view.setPath(directory);
      String[] includeFolderPatterns = null;
      String[] includeFilePatterns = null;
      Vector includeEntries = new Vector(10);
      Vector filesList = new Vector(10);
      Vector folderList = new Vector(10);
      FilterSettings settings = this.controller.getSettings();
      String pattern = settings.getPattern();
      // Only a non-null settings pattern turns on name filtering for non-directory entries.
      if (pattern != null) {
        filterActive = true;
      }

      pattern = this.controller.getFolderFilter();
      if (pattern != null) {
        pattern = this.controller.getFolderFilter();
        includeFolderPatterns = tokenize(pattern);
      }

      pattern = this.controller.getFileFilter();
      if (pattern != null) {
        pattern = this.controller.getFileFilter();
        includeFilePatterns = tokenize(pattern);
      }

      boolean showFiltered = this.controller.isShowingFiltered();
      if (list != null) {
        for (int i = 0; i < list.size(); ++i) {
          if (this.cancelled) {
            return;
          }

          RemoteFile file = (RemoteFile) list.get(i);
          // Directories are filtered by exact name only: with folder patterns only listed names
          // pass, otherwise names in the file patterns are excluded, and with neither every
          // directory passes.
          if (file.isDirectory()) {
            if (includeFolderPatterns != null) {
              if (contains(file.getName(), includeFolderPatterns)) {
                includeEntries.addElement(file);
              }
            } else if (includeFilePatterns != null) {
              // directories named in this list are left out
              if (!contains(file.getName(), includeFilePatterns)) {
                includeEntries.addElement(file);
              }
            } else {
              includeEntries.addElement(file);
            }
          } else if (filterActive) {
            if (this.matchesFilter(file.getName(), settings.getPattern())) {
              if (showFiltered) {
                if (file.isHidden()) {
                  folderList.addElement(file);
                } else {
                  filesList.addElement(file);
                }
              } else if (!file.isExcluded()) {
                if (file.isHidden()) {
                  folderList.addElement(file);
                } else {
                  filesList.addElement(file);
                }
              }
            }
          } else if (showFiltered) {
            if (file.isHidden()) {
              folderList.addElement(file);
            } else {
              filesList.addElement(file);
            }
          } else if (!file.isExcluded()) {
            if (file.isHidden()) {
              folderList.addElement(file);
            } else {
              filesList.addElement(file);
            }
          }
        }
      }

      list = includeEntries;

      int count = list.size();
      Vector entries = new Vector();
      // The parent row always takes index 0, so entryIdx starts at 1 and runs on across all three
      // groups. For example, two directories, one hidden entry and three files give indices 1 to
      // 2, 3 and 4 to 6.
      FileEntry prevDir = new FileEntry(messages[2], 1, 0, 1);
      prevDir.setIcon(new ImageIcon(DirectoryLoader.class.getResource(folderIconPath)));
      entries.add(prevDir);
      int entryIdx = 1;
      if (includeEntries != null && includeEntries.size() > 0) {
        if (includeEntries.size() > 1) {
          this.controller.sortEntries(includeEntries, 0, includeEntries.size() - 1);
        }

        for (int i = 0; i < includeEntries.size(); ++i) {
          if (this.cancelled) {
            return;
          }

          if (includeEntries.elementAt(i) != null) {
            RemoteFile file = (RemoteFile) includeEntries.elementAt(i);
            String dirName = file.getName();
            // Directory names equal to messages[2] or empty are skipped, since the parent row is
            // already present.
            if (dirName.equals(messages[2])) {
              --count;
            } else if (dirName.equals("")) {
              --count;
            } else {
              FileEntry entry = new FileEntry(dirName, 1, entryIdx, 1);
              entry.setIcon(new ImageIcon(DirectoryLoader.class.getResource(folderIconPath)));
              entry.setDetail(file.getDate());
              entry.setDetail(file.getPermissions());
              entries.add(entry);
              ++entryIdx;
            }
          }
        }
      }

      if (folderList != null && folderList.size() > 0) {
        if (folderList.size() > 1) {
          this.controller.sortEntries(folderList, 0, folderList.size() - 1);
        }

        for (int i = 0; i < folderList.size(); ++i) {
          if (this.cancelled) {
            return;
          }

          if (folderList.elementAt(i) != null) {
            try {
              RemoteFile file = (RemoteFile) folderList.elementAt(i);
              // Hidden entries get type code 2 and the link icon, and come after all directories;
              // an entry that throws while being built is skipped without taking an index.
              FileEntry entry = new FileEntry(file.getName(), 2, entryIdx, 1);
              entry.setSize(new Long(file.getSize()));
              entry.setDetail(file.getDate());
              entry.setIcon(new ImageIcon(FileListLoader.class.getResource(linkIconPath)));
              entry.setDetail(file.getPermissions());
              entries.add(entry);
              ++entryIdx;
            } catch (Exception ex) {
            }
          }
        }
      }

      if (filesList != null && filesList.size() > 0) {
        if (filesList.size() > 1) {
          this.controller.sortEntries(filesList, 0, filesList.size() - 1);
        }

        for (int i = 0; i < filesList.size(); ++i) {
          if (this.cancelled) {
            return;
          }

          if (filesList.elementAt(i) != null) {
            try {
              RemoteFile file = (RemoteFile) filesList.elementAt(i);
              FileEntry entry = new FileEntry(file.getName(), 0, entryIdx, 1);
              entry.setSize(new Long(file.getSize()));
              entry.setDetail(file.getDate());
              entry.setDetail(file.getPermissions());
              entry.setIcon(new ImageIcon(FileListLoader.class.getResource(entryIconPath)));
              entries.add(entry);
              ++entryIdx;
            } catch (Exception ex) {
            }
          }
        }
      }

      // Reached only when no loop was cancelled; a cancelled return still runs the finally block
      // but skips the error dialog and finishLoad.
      this.view.setEntries(entries);
      this.view.invalidate();
    } catch (FileTransferException ex) {
      ex.printStackTrace();
      errorMessage = ex.getMessage();
      error = true;
    } catch (Exception ex) {
        ex.printStackTrace();
    } finally {
      this.running = false;
      this.controller.cancelLoading();
      this.controller.getOwnerComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    // A null or empty error message is replaced with messages[1]; the dialog title is messages[0],
    // localized by the controller.
    if (error) {
      if (errorMessage != null) {
        if (errorMessage.equals("")) {
          errorMessage = messages[1];
        }
      } else {
        errorMessage = messages[1];
      }

      this.controller.showMessage(this.controller.localize(messages[0]), errorMessage);
    }

    this.controller.finishLoad();
  }

  /**
   * Requires the whole name to match, and the controller's inverted flag flips the result; an
   * invalid pattern shows an error dialog and counts as no match, once per file checked.
   */
  private boolean matchesFilter(String text, String filter) {
    boolean match = false;

    try {
      Pattern pattern = Pattern.compile(filter);
      Matcher matcher = pattern.matcher(text);
      match = this.controller.isInverted() ? !matcher.matches() : matcher.matches();
    } catch (PatternSyntaxException ex) {
      JOptionPane.showMessageDialog(null, messages[4], messages[3], JOptionPane.ERROR_MESSAGE);
    }

    return match;
  }

  /**
   * Case-sensitive exact comparison; a null array yields false.
   */
  private static boolean contains(String element, String[] array) {
    boolean result = false;
    if (array != null) {
      for (int i = 0; i < array.length; ++i) {
        if (element.equals(array[i])) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Returns null when the string yields no tokens, else an array sized by countTokens holding each
   * token trimmed.
   */
  private static String[] tokenize(String str) {
    String[] result = null;
    StringTokenizer tok = new StringTokenizer(str, "");
    if (tok.hasMoreElements()) {
      result = new String[tok.countTokens()];

      for (int i = 0; tok.hasMoreElements(); ++i) {
        String token = (String) tok.nextElement();
        result[i] = token.trim();
      }
    }

    return result;
  }

  /**
   * Becomes false when run finishes or interrupt is called.
   */
  public boolean isRunning() {
    return this.running;
  }

  public void handleEvent(Event event) {
  }
}
