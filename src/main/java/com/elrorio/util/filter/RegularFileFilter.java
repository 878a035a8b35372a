/*
 * Accepts regular files (File.isFile) whose name passes a NameFilter, mirroring DirectoryFilter,
 * and like it skips the name test whenever the shared Counters.count is nonzero.
 */
package com.elrorio.util.filter;

import com.elrorio.util.Assertions;

import java.io.File;
import java.io.FileFilter;

public class RegularFileFilter implements FileFilter {

    private final NameFilter nameFilter;
    private static final String strings;

    static {
        // decode the masked string constant
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5 == 0 ? 82 : i % 5 == 1 ? 61 : i % 5 == 2 ? 102 : i % 5 == 3 ? 63 : 53);
        }
        strings = new String(chars).intern();
    }

    public RegularFileFilter(NameFilter nameFilter) {
        Assertions.checkNotNull(nameFilter);
        this.nameFilter = nameFilter;
    }

    /**
     * With Counters.count at 0, "notes.txt" passes only if nameFilter accepts it, while a
     * directory fails at isFile without calling nameFilter; getName gives just the last path
     * element, so the name filter never sees parent directories.
     */
    public boolean accept(File pathname) {
        boolean remaining = Counters.count == 0;
        boolean isFile = pathname.isFile();
        if (remaining) {
            if (!isFile) {
                return false;
            }
            isFile = nameFilter.accept(pathname.getName());
        }
        if (remaining) {
            return isFile;
        }
        if (isFile) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return strings + nameFilter + '}';
    }
}
