package com.elrorio.files.entry;

import java.util.Comparator;

/** Orders file entries by their full name. */
class EntryComparator implements Comparator<Object> {

    @Override
    public int compare(Object a, Object b) {
        return ((FileEntry) a).getFullName().compareTo(((FileEntry) b).getFullName());
    }
}
