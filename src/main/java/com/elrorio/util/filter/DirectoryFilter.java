/*
 * Accepts directories by combining File.isDirectory with a NameFilter applied to the directory's
 * own name. While the shared Counters.count is zero both tests apply; otherwise only the directory
 * test decides.
 */
package com.elrorio.util.filter;

import com.elrorio.util.Assertions;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {

    private static final String strings;

    static {
        // decode the masked string constant
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5 == 0 ? 18 : i % 5 == 1 ? 3 : i % 5 == 2 ? 93 : i % 5 == 3 ? 72 : 63);
        }
        strings = new String(chars).intern();
    }

    private final NameFilter nameFilter;

    public DirectoryFilter(NameFilter nameFilter) {
        Assertions.checkNotNull(nameFilter);
        this.nameFilter = nameFilter;
    }

    /**
     * With Counters.count at 0, a directory "build" passes only if nameFilter accepts "build", and
     * a plain file is rejected before nameFilter is called; with a nonzero count any directory
     * passes.
     */
    public boolean accept(File pathname) {
        boolean remaining = Counters.count == 0;
        boolean isDirectory = pathname.isDirectory();
        if (remaining) {
            if (!isDirectory) {
                return false;
            }
            isDirectory = nameFilter.accept(pathname.getName());
        }
        if (remaining) {
            return isDirectory;
        }
        if (isDirectory) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return strings + nameFilter + '}';
    }
}
