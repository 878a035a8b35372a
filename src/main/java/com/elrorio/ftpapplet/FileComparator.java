package com.elrorio.ftpapplet;

import java.io.File;
import java.util.Comparator;

/** Orders the directory chooser's local folders by path. */
public class FileComparator implements Comparator<File> {

    public FileComparator(DirectoryChooserDialog dialog) {
    }

    public int compare(File a, File b) {
        return a.getPath().compareToIgnoreCase(b.getPath());
    }
}
