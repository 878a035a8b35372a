/*
 * Abstracts one path on a remote file system: navigation by name and parent, existence and
 * attribute queries with their setters, listing, creation, rename, deletion and opening for random
 * access. Every operation but getPath, getFilename, getParentFile and getFileSystem declares
 * IOException.
 */
package com.elrorio.inet.filesystem;

import java.io.IOException;

/** A file or directory on a remote file system. */
public interface RemoteFile {

    String getPath();

    String getFilename();

    RemoteFile getParentFile();

    boolean exists() throws IOException;

    boolean isDirectory() throws IOException;

    long getFilesize() throws IOException;

    String getOwner() throws IOException;

    void setOwner(String owner) throws IOException;

    String getGroup() throws IOException;

    void setGroup(String group) throws IOException;

    /**
     * The returned mode bits also carry the file type, which FilePermissions.getFileType decodes.
     */
    FilePermissions getPermissions() throws IOException;

    void setPermissions(FilePermissions permissions) throws IOException;

    long getAccessTime() throws IOException;

    long getModificationTime() throws IOException;

    RemoteFile[] listFiles() throws IOException;

    void createNewFile() throws IOException;

    void createNewDirectory() throws IOException;

    void renameTo(RemoteFile file) throws IOException;

    void delete() throws IOException;

    void deleteRecursive() throws IOException;

    /**
     * mode and options supply the SFTP open-flag bits of AccessMode and RandomAccessOptions;
     * RemoteFileOutputStream passes WRITE with CREATE_TRUNCATE.
     */
    RemoteRandomAccessFile getRandomAccessFile(AccessMode mode, RandomAccessOptions options) throws IOException;

    RemoteFileSystem getFileSystem();
}
