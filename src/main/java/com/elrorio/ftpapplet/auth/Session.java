package com.elrorio.ftpapplet.auth;

import java.io.File;

/** A signed-in account: open when the sign-in was taken; its file system is the account's folder. */
public class Session {

    private final File fileSystem;

    Session(File fileSystem) {
        this.fileSystem = fileSystem;
    }

    public boolean isOpen() {
        return fileSystem != null;
    }

    public File getFileSystem() {
        return fileSystem;
    }
}
