package com.elrorio.ftpapplet.auth;

import com.elrorio.ftpapplet.site.FileStream;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Fetches the account's site file into the local site file. */
public class FileFetcher {

    private final FileStream target;
    private final FileStream source;

    /** target: the account's site file; source: the local one. */
    public FileFetcher(FileStream target, FileStream source) {
        this.target = target;
        this.source = source;
    }

    /** Copies the account's site file over the local one when the account has one; gives the local site file. */
    public FileStream fetch() throws Exception {
        if (target.getFile().isFile()) {
            source.getFile().getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(target.getFile().toPath(), source.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return source;
    }
}
