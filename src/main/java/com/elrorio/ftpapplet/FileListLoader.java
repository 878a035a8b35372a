/*
 * Lists the panel's current directory on its own thread and splits the entries into directories
 * and files. Files are filtered by the owner's regex, and both groups by the hidden setting. The
 * result goes to the view as FileEntry rows. Run sets a wait cursor and calls beginBusy first, and
 * its finally block restores the default cursor and calls endBusy even when listing throws. Row 0
 * is a fixed folder entry, followed by the sorted directories and then the sorted files, with row
 * numbers running on across both groups.
 */
package com.elrorio.ftpapplet;

import java.awt.Cursor;
import java.io.File;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class FileListLoader extends Thread {

    public FileListLoader(AppController c, FileListPanel cv) {
        owner = c;
        view = cv;
    }

    public void run() {
        try {
            // change mouse pointer in dialog
            owner.getRootComponent().setCursor(
                    Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            owner.beginBusy();

            // retrieve files
            File current = view.getCurrentDirectory();
            // File.list gives null when the path is not a readable directory; the null check below
            // then leaves both groups empty, so only the fixed first row is produced.
            String files[] = current.list();

            // split into directories and files
            Vector dirFiles = new Vector(10);
            Vector fileFiles = new Vector(10);
            File f = null;

            // Directories are never tested against the filter, only against the hidden setting.
            boolean filter = owner.getFileFilter() != null;
            boolean showHidden = owner.isShowHidden();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String file = files[i];
                    f = new File(current, file);
                    if (f.isDirectory()) {
                        if (showHidden) {
                            dirFiles.addElement(f);
                        } else if (!f.isHidden()) {
                            dirFiles.addElement(f);
                        }
                    } else if (filter) {
                        // A file must match the filter first and then pass the hidden check; with
                        // showHidden false, a matching hidden file is still dropped.
                        if (matchesFilter(file, owner.getFileFilter())) {
                            if (showHidden) {
                                fileFiles.addElement(f);
                            } else if (!f.isHidden()) {
                                fileFiles.addElement(f);
                            }
                        }
                    } else if (showHidden) {
                        fileFiles.addElement(f);
                    } else if (!f.isHidden()) {
                        fileFiles.addElement(f);
                    }
                }
            }
            
            // Numbering starts at 1 because the fixed entry built next sits at 0; with two
            // directories and three files, the directories get rows 1 and 2 and the files rows 3
            // to 5.
            int rowNum = 1;
            Vector itemList = new Vector();

            // The fixed entry uses type 1 like directories but gets no modification date.
            FileEntry item = new FileEntry(FileListLoader.strings[0], 1, 0, 1);
            item.setIcon(new ImageIcon(FileListLoader.class
                    .getResource(FileListLoader.folderIconResource)));
            itemList.add(item);

            // sort directories
            if ((dirFiles != null) && (dirFiles.size() > 0)) {
                // sortFiles takes inclusive bounds, hence size minus one as the last index.
                owner.sortFiles(dirFiles , 0, dirFiles.size() - 1);
                for (int i = 0; i < dirFiles.size(); i++) {
                    f = (File) dirFiles.elementAt(i);
                    item = new FileEntry(f.getName(), 1, rowNum, 1);
                    item.setIcon(new ImageIcon(FileListLoader.class.getResource(
                            FileListLoader.folderIconResource)));
                    item.setModified(new Date(f.lastModified()));
                    itemList.add(item);
                    rowNum++;
                }
            }

            // sort files
            if ((fileFiles != null) && (fileFiles.size() > 0)) {
                owner.sortFiles(fileFiles, 0, fileFiles.size() - 1);
                for (int i = 0; i < fileFiles.size(); i++) {
                    f = (File) fileFiles.elementAt(i);
                    // Type 0 marks a file where directories use 1, and only files get a size.
                    item = new FileEntry(f.getName(), 0, rowNum, 1);
                    item.setSize(new Long(f.length()));
                    item.setModified(new Date(f.lastModified()));
                    item.setIcon(new ImageIcon(FileListLoader.class.getResource(
                            FileListLoader.fileIconResource)));
                    itemList.add(item);
                    rowNum++;
                }
            }
            
            // notify
            view.setItems(itemList);

        } catch (Exception e) {
            // Any failure is printed and setItems is skipped, so the view keeps whatever items it
            // had.
            e.printStackTrace();
        } finally {
            // change mouse pointer in dialog
            owner.getRootComponent().setCursor(
                    Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // Runs on success and on failure, so the busy state begun above is always ended.
            owner.endBusy();
        }
    }

    /**
     * Compiles the filter on every call and requires the whole name to match, not a substring; an
     * inverted filter flips the outcome. On a bad pattern it shows an error dialog and returns
     * false, so the file is excluded and the dialog appears once for each file tested.
     */
    private boolean matchesFilter(String name, String filt) {
        boolean result = false;
        try {
            Pattern p = Pattern.compile(filt);
            Matcher m = p.matcher(name);
            if (owner.isFilterInverted()) {
                result = !m.matches();
            } else {
                result = m.matches();
            }
        } catch (PatternSyntaxException pe) {
            JOptionPane.showMessageDialog(null, FileListLoader.strings[1],
                    FileListLoader.strings[2], JOptionPane.ERROR_MESSAGE);
        }
        return result;
    }

    // unmasks a stored string
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Same XOR scheme as the other classes, with this class's own five masks cycling by
            // index modulo 5.
            switch (i % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // attributes
    private AppController owner = null;
    /**
     * Supplies the directory to list and receives the finished rows.
     */
    private FileListPanel view = null;
    private final static String fileIconResource;
    private final static String folderIconResource;
    private final static String[] strings;

    //Const init
	static{
        // Set at class load; getResource resolves these paths against this class.
        folderIconResource = decode("");
        fileIconResource = decode("");
        strings = (new String[]{decode(""), decode(""), decode("")});
    }
}
