/*
 * Sorts entries with folders first, then by name.
 */
package com.elrorio.inet.client.protocol.messages;

import java.util.Comparator;

/**
 * Folders first, then by name.
 */
public class FileAttributesComparator implements Comparator<FileAttributes> {

    public int compare(FileAttributes a, FileAttributes b) {
        if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        // String.compareTo compares char codes, so case matters: "B" sorts before "a".
        return a.name.compareTo(b.name);
    }
}
