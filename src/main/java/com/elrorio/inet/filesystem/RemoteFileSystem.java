package com.elrorio.inet.filesystem;

/** A remote file system: hands out its files by path. */
public interface RemoteFileSystem {

    RemoteFile getFile(String path);
}
