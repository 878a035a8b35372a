package com.elrorio.ftpapplet;

import java.util.Vector;

/** The remote pane as DirectoryLoader fills it (RemoteFileListPanel). */
public interface DirectoryView {

    void setPath(String path);

    void setEntries(Vector entries);

    void invalidate();
}
