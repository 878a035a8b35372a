/*
 * Static helpers for local file-system work built on java.io.File: creating, deleting, copying and
 * moving files and directory trees, walking trees to collect paths, sizes or filtered files,
 * comparing two files byte by byte, reading the last records of a file, and computing one path
 * relative to another. The tree walks recurse through listFiles and treat a null listing as a
 * non-directory or an entry that could not be read. Exception messages and one regex come from the
 * strings array, which the static initializer fills through decode before any method can run; the
 * two shared filters are built there once too.
 */
package com.elrorio.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import com.elrorio.util.filter.AcceptAllNameFilter;
import com.elrorio.util.filter.DirectoryFilter;
import com.elrorio.util.filter.RegularFileFilter;

public class FileUtils {

    /**
     * Shared instances, each wrapping an AcceptAllNameFilter; listDirectories passes
     * directoryFilter to listFiles so that only the entries it accepts are walked.
     */
    public static final FileFilter directoryFilter;
    public static final FileFilter fileFilter;
    /**
     * Exception message formats plus the regex used by replaceAllChars, looked up by index; only
     * the static block assigns it.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        strings = decoded;
        directoryFilter = new DirectoryFilter(new AcceptAllNameFilter());
        fileFilter = new RegularFileFilter(new AcceptAllNameFilter());
    }

    /**
     * XORs each char with a key chosen by its position modulo 5, so running decode on its own
     * output gives back the input; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static File ensureDirectory(String path) throws IOException {
        return ensureDirectory(new File(path));
    }

    /**
     * Succeeds when the path is already a directory or when mkdirs creates it along with any
     * missing parents; a path that exists as a regular file, or any failed creation, throws an
     * IOException that names the path.
     */
    public static File ensureDirectory(File directory) throws IOException {
        boolean created = directory.isDirectory() ? true : directory.mkdirs();
        if (!created) {
            throw new IOException(strings[1] + directory);
        }
        return directory;
    }

    /**
     * A file that does not exist is not an error; only an existing entry that File.delete cannot
     * remove throws, and that includes a non-empty directory.
     */
    public static void forceDelete(File file) throws IOException {
        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                throw new IOException(String.format(strings[4], file));
            }
        }
    }

    /**
     * Depth-first, so children are removed before the directory's own delete runs. Failures on
     * children are ignored, and the return value reflects only the top entry. With recursive
     * false, a non-empty directory is left in place and false is returned.
     */
    public static boolean deleteRecursively(File file, boolean recursive) {
        Assertions.check(file);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0 && recursive) {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i], true);
                }
            }
        }

        return file.delete();
    }

    /**
     * The target is created first. Regular files are then copied and subdirectories recursed into,
     * while entries that are neither are skipped. A null listing, for a source that is not a
     * readable directory, throws.
     */
    public static void copyDirectory(File from, File to) throws IOException {
        ensureDirectory(to);

        File[] files = from.listFiles();
        if (files == null) {
            throw new IOException(strings[2]);
        }
        for (File src : files) {
            File dst = new File(to, src.getName());
            if (src.isFile()) {
                IoUtils.copyFile(src, dst);
            } else if (src.isDirectory()) {
                copyDirectory(src, dst);
            }
        }
    }

    public static void moveFile(File from, File to) throws IOException {
        // File.renameTo signals failure only by returning false, so that result is turned into an
        // IOException; whether a move across file systems works depends on the platform.
        boolean moved = from.renameTo(to);
        if (!moved) {
            throw new IOException(String.format(strings[0], from, to));
        }
    }

    /**
     * Searches the whole tree under parent for entries named exactly filename. A matching
     * directory is deleted with its contents and not searched further, while non-matching
     * directories are descended. Failed deletes are silent.
     */
    public static void deleteByName(String filename, File parent) {
        File[] files = parent.listFiles();
        if (files == null) {
            return;
        }
        if (files.length == 0) {
            return;
        }
        for (File file : files) {
            if (file.getName().equals(filename)) {
                deleteRecursively(file, true);
            } else if (file.isDirectory()) {
                deleteByName(filename, file);
            }
        }
    }

    /**
     * Removes every entry inside directory but keeps the directory itself; nothing happens if it
     * cannot be listed.
     */
    public static void emptyDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        if (files.length == 0) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            deleteRecursively(files[i], true);
        }
    }

    /**
     * Returns the bytes after the (limit+1)th separator counted from the end, or the whole file if
     * there are fewer. Example with content a\nb\nc\n, separator \n and limit 1: the first pass
     * reads the final \n, the second reads c and then \n, so three bytes are collected; they are
     * reread forward as \nc\n, and the leading separator is later removed.
     */
    public static byte[] readTail(String filename, int limit, byte[] separators) throws IOException {
        RandomAccessFile file = new RandomAccessFile(filename, "r");
        try {
            ByteBuilder output = new ByteBuilder(limit * 70);
            // Bytes are appended in reverse file order, so the end test needs the separator
            // sequence reversed as well.
            String rev = (new StringBuffer(new String(separators))).reverse().toString();
            byte[] revb = rev.getBytes();
            // reads the file backwards; each pass stops after the (reversed) separator has been collected
            for (long i = file.length() - 1; limit >= 0 && i >= 0; limit--) {
                do {
                    file.seek(i);
                    output.append((byte) file.read());
                    i--;
                } while (!output.endsWith(revb) && i >= 0L);
            }
            // The collected bytes are the last output.length bytes of the file, and reading them
            // forward into the builder's buffer puts them back in file order.
            file.seek(file.length() - output.length());
            file.readFully(output.buffer(), 0, output.length());
            output.trim();

            if (output.startsWith(separators)) {
                output.removeRange(0, separators.length);
            }

            return output.toByteArray();
        } finally {
            IoUtils.closeQuietly(file);
        }
    }

    /**
     * A regular file, or anything else listFiles returns null for, contributes its own length. For
     * a directory, only the files directly inside are summed unless recursive is set, in which
     * case each non-file entry is sized the same way.
     */
    public static long sizeOf(File file, boolean recursive) {
        long length = 0;
        File files[] = file.listFiles();
        if (files == null) {
            return file.length();
        }
        for (File file1 : files) {
            if (file1.isFile()) {
                length += file1.length();
            } else if (recursive) {
                length += sizeOf(file1, recursive);
            }
        }
        return length;
    }

    // Returns the position of the first differing byte, -1 if both files are equal,
    // or 0 if either of them is a directory.
    public static long compareFiles(File file, File file1) throws IOException {
        long filePos = 0;
        if (file.isDirectory() || file1.isDirectory()) {
            return 0;
        }

        InputStream in = null;
        InputStream input1 = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            input1 = new BufferedInputStream(new FileInputStream(file1));
            int inputCurr = 0;
            // Only the first file drives the loop. Example: abc against abd matches two bytes and
            // breaks at c, so the result is 2.
            for (inputCurr = in.read(); inputCurr != -1; inputCurr = in.read()) {
                int input1Curr = input1.read();
                if (input1Curr == -1 || inputCurr != input1Curr) {
                    break;
                }
                filePos++;
            }
            // Equal prefixes still count as a difference if one file is longer: ab against abc
            // leaves filePos at 2, which equals the first length but not the second, so 2 is
            // returned.
            if (filePos != file.length()) {
                return filePos;
            } else if (filePos != file1.length()) {
                return filePos;
            }
            return -1L;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(input1);
        }
    }

    public static String lastSegment(String path) {
        String trimmedPath = path.trim();
        if (trimmedPath.startsWith("")) {
            trimmedPath = trimmedPath.substring(1, trimmedPath.lastIndexOf(""));
        }
        if (trimmedPath.equals("") || trimmedPath.equals("")) {
            return trimmedPath;
        }
        if (trimmedPath.endsWith("") || trimmedPath.endsWith("")) {
            trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
        }
        if (trimmedPath.indexOf("") != -1) {
            return trimmedPath.substring(trimmedPath.lastIndexOf("") + 1);
        } else if (trimmedPath.indexOf("") != -1) {
            return trimmedPath.substring(trimmedPath.lastIndexOf("") + 1);
        }
        return trimmedPath;
    }

    /**
     * Collects absolute path strings of directories with no entries at any depth below root, never
     * root itself. A directory whose list() is null counts as non-empty, and recursing into it
     * adds nothing.
     */
    public static Vector listEmptyDirectories(File root) {
        Vector emptyDirs = new Vector();
        File[] files = root.listFiles();
        if (files == null) {
            return emptyDirs;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                String[] children = files[i].list();
                if (children != null && children.length == 0) {
                    emptyDirs.add(files[i].getAbsolutePath());
                } else {
                    emptyDirs.addAll(listEmptyDirectories(files[i]));
                }
            }
        }
        return emptyDirs;
    }

    /**
     * Absolute paths of every non-directory entry at any depth, in listing order; directories
     * themselves are not added.
     */
    public static Vector listFilePaths(File root) {
        Vector fileNames = new Vector();
        File[] files = root.listFiles();
        if (files == null) {
            return fileNames;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                fileNames.addAll(listFilePaths(files[i]));
            } else {
                fileNames.add(files[i].getAbsolutePath());
            }
        }
        return fileNames;
    }

    // Absolute paths of all directories below root, parents before their children.
    public static Vector listDirectories(File root) {
        Vector directories = new Vector();
        File[] files = root.listFiles(directoryFilter);
        if (files == null) {
            return directories;
        }
        for (File file : files) {
            directories.add(file.getAbsolutePath());
            directories.addAll(listDirectories(file));
        }
        return directories;
    }

    /**
     * Directories are only walked and never passed to filter. A directory that cannot be listed,
     * or a non-directory given as directory, is tested itself instead. Each call builds its own
     * list, and results are merged upward.
     */
    public static List findFiles(final File directory, final FileFilter filter) {
        final List files = new LinkedList();
        final File[] fileArray = directory.listFiles();
        if (fileArray == null) {
            if (filter.accept(directory)) {
                files.add(directory);
            }
            return files;
        }
        for (final File file : fileArray) {
            if (file.isDirectory()) {
                files.addAll(findFiles(file, filter));
            } else if (filter.accept(file)) {
                files.add(file);
            }
        }
        return files;
    }

    public static String relativePath(File root, File from, boolean excludeLeaf) throws IOException {
        List rootComponents = pathComponents(root);
        List fromComponents = pathComponents(from);
        return buildRelativePath(rootComponents, fromComponents, excludeLeaf);
    }

    /**
     * Passes excludeLeaf as true, so the leaf name of from is dropped, just as relativeDirectory
     * does.
     */
    public static String relativePath(File root, File from) throws IOException {
        return relativePath(root, from, true);
    }

    // The directory of file, relative to root.
    public static String relativeDirectory(File root, File file) throws IOException {
        return relativePath(root, file, true);
    }

    /**
     * Both the regex and the replacement go to String.replaceAll, so a replacement of $ or \ is
     * treated specially by the replacement syntax.
     */
    public static String replaceAllChars(String value, char replacement) {
        return value.replaceAll(strings[3], Character.toString(replacement));
    }

    // Name components of the canonical path, from the file itself up to the file system root.
    private static List pathComponents(File file) throws IOException {
        List components = new LinkedList();
        // Canonicalizing resolves . and .. and symbolic links, so both paths compare by their real
        // names; it can throw IOException.
        file = file.getCanonicalFile();
        while (file != null) {
            components.add(file.getName());
            file = file.getParentFile();
        }
        return components;
    }

    /**
     * Both lists run leaf first, so matching starts from their ends. Example: root /a/b gives b,
     * a, top and from /a/b/c/d.txt gives d.txt, c, b, a, top; three shared components leave from's
     * index at 1. With excludeLeaf the result is c; without it, c, separator, d.txt. Components of
     * root that are not shared add nothing to the result.
     */
    private static String buildRelativePath(List rootComponents, List fromComponents, boolean excludeLeaf) {
        String relativePath = "";
        int rootCommonComponentsIndex = rootComponents.size() - 1;
        int fromCommonComponentsIndex = fromComponents.size() - 1;
        // skip the components both paths share, starting at the file system root
        while (rootCommonComponentsIndex >= 0 && fromCommonComponentsIndex >= 0) {
            Object rootComponent = rootComponents.get(rootCommonComponentsIndex);
            Object fromComponent = fromComponents.get(fromCommonComponentsIndex);
            if (rootComponent.equals(fromComponent)) {
                rootCommonComponentsIndex--;
                fromCommonComponentsIndex--;
            } else {
                break;
            }
        }

        // Index 0 holds the leaf name, so stopping at 1 drops it; separators are added only
        // between components.
        int lastIndex = excludeLeaf ? 1 : 0;
        for (int index = fromCommonComponentsIndex; index >= lastIndex; index--) {
            relativePath = relativePath + fromComponents.get(index);
            if (index > lastIndex) {
                relativePath = relativePath + File.separator;
            }
        }

        return relativePath;
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private FileUtils() {
    }

}
