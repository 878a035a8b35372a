/*
 * Static helpers for FileEntry lists. They normalize slashes, split suffix lists, drop entries by
 * suffix or kind, subtract one list from another with FileEntry.matches, and split paths at their
 * last slash. The public mode is state shared with FileEntry; each method reads it once, and 0
 * selects the branches described here.
 */
package com.elrorio.files.entry;

import java.util.Arrays;
import java.util.Vector;

/**
 * Contains a number of utility methods to assist in manipulating file paths.
 */
public class PathUtils {

    public static int mode;

    /**
     * Splits on commas and trims each piece, so "txt, .log" gives "txt" and ".log".
     */
    public static String[] splitSuffixes(String extensions) {
        int mode = PathUtils.mode;
        String[] extns = extensions.split(",");
        String[] patterns = new String[extns.length];
        for (int i = 0; i < extns.length; i++) {
            if (mode != 0) {
                return patterns;
            }
            patterns[i] = extns[i].trim();
        }
        return patterns;
    }

    /**
     * Backslashes become slashes, then "/./" becomes "/", then runs of slashes collapse, so
     * "a\.\b//c" turns into "a/b/c".
     */
    public static synchronized String normalizeSlashes(String path) {
        return path.replaceAll("\\\\", "/")
                .replaceAll("/\\./", "/")
                .replaceAll("/+", "/");
    }

    /**
     * Returns true at the first candidate that entry matches under the strict code; an empty
     * vector gives false.
     */
    private static boolean anyEntryMatches(Vector candidates, FileEntry entry, int strict) {
        int mode = PathUtils.mode;
        int i = 0;
        while (true) {
            if (i < candidates.size()) {
                boolean match = entry.matches(candidates.elementAt(i), strict);
                if (mode != 0) {
                    return match;
                }
                if (mode == 0 && match) {
                    return true;
                }
                i++;
                if (mode != 0) {
                    break;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns, in client order, the client entries that match no entry of FsEntries. Each client
     * entry is checked against every filesystem entry, and an empty client gives an empty vector.
     */
    public static Vector excludeMatches(Vector FsEntries, Vector client, int strict) {
        int mode = PathUtils.mode;
        Vector results = new Vector();
        int i = 0;
        while (true) {
            if (i < client.size()) {
                FileEntry clientEntry = (FileEntry) client.elementAt(i);
                if (mode != 0) {
                    return results;
                }
                if (mode == 0 && !PathUtils.anyEntryMatches(FsEntries, clientEntry, strict)) {
                    results.add(clientEntry);
                }
                i++;
                if (mode != 0) {
                    break;
                }
            } else {
                return results;
            }
        }
        return results;
    }

    /**
     * Sorts the given array in place and returns that same array.
     */
    public static Object[] sortEntries(Object[] entries) {
        Arrays.sort(entries, new EntryComparator());
        return entries;
    }

    public static synchronized void removeMatching(Vector list, boolean include, String extensions) {
        int mode = PathUtils.mode;
        String trimmed = extensions;
        if (mode == 0) {
            // A null or blank suffix list leaves the list unchanged.
            if (trimmed == null) {
                return;
            }
            trimmed = extensions.trim();
        }
        int i = trimmed.length();
        if (mode == 0) {
            if (i == 0) {
                return;
            }
            i = list.size() - 1;
        }
        // Walks from the end so that a removal never shifts an element still to be visited.
        // Directories are always kept. A file is removed when its suffix match equals include:
        // with ".tmp", include true drops "a.tmp" and keeps "b.txt", and include false does the
        // reverse.
        while (i >= 0) {
            FileEntry entry = (FileEntry) list.elementAt(i);
            if (mode != 0) {
                return;
            }
            if (mode == 0 && !entry.isDirectory()) {
                boolean removeIf = include;
                if (mode == 0) {
                    removeIf = removeIf ? false : true;
                }
                boolean removeIf2 = removeIf;
                boolean endsWithAny = entry.endsWithAny(extensions);
                if (mode == 0) {
                    removeIf2 = endsWithAny ? include : removeIf2;
                    endsWithAny = removeIf2;
                }
                if (mode == 0 && endsWithAny) {
                    list.remove(entry);
                }
            }
            i--;
        }
    }

    /**
     * Copies only non-directory entries, in order, into a new vector and leaves the input
     * unchanged.
     */
    public static synchronized Vector filterFiles(Vector files) {
        int mode = PathUtils.mode;
        Vector justFiles = new Vector();
        int i = 0;
        while (i < files.size()) {
            Vector filtered = files;
            if (mode != 0) {
                return filtered;
            }
            FileEntry fileEntry = (FileEntry) filtered.elementAt(i);
            if (!fileEntry.isDirectory()) {
                justFiles.add(fileEntry);
            }
            i++;
        }
        return justFiles;
    }

    /**
     * Returns the text after the last slash: "a/b/c.txt" gives "c.txt", a name with no slash comes
     * back whole, and "dir/" gives "".
     */
    public static synchronized String baseName(String fullPath) {
        return fullPath.substring(fullPath.lastIndexOf("/") + 1);
    }

    public static synchronized String parentPath(String fullPath) {
        String path = fullPath;
        if (PathUtils.mode == 0) {
            // A last slash at index 0, or no slash at all, means no parent, so "/c" and "c" both
            // give "" while "a/b/c" gives "a/b".
            if (path.lastIndexOf("/") < 1) {
                return "";
            }
            path = fullPath.substring(0, fullPath.lastIndexOf("/"));
        }
        return path;
    }
}
