package com.elrorio.ftpapplet;

import java.io.File;
import java.util.Vector;

/** The local pane as FileListLoader fills it (FileListPanel). */
public interface LocalFileView {

    File getCurrentDirectory();

    void setItems(Vector items);
}
