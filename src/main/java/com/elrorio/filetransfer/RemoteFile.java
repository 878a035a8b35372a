/*
 * Plain holder for one remote directory entry, filled by the full constructor or by the setters.
 * Several accessors share one field: name behind getName and getFilename, the directory flag
 * behind isDirectory and isCollection, and size behind getSize and getFilesize. A value set
 * through one accessor is therefore read back through its alias.
 */
package com.elrorio.filetransfer;

import java.util.Date;

/**
 * An entry of a remote directory listing, as {@link FileTransfer#getDirListing()} gives it.
 */
public class RemoteFile
{
    private String name;
    private String permissions;
    private boolean directory;
    private boolean link;
    private long size;
    /**
     * May be null, for example after the no-argument constructor; DownloadDirectoryOperation
     * checks for null before using it.
     */
    private Date date;
    /**
     * SftpTransfer fills these two from the owner read and write permission bits.
     */
    private boolean readable;
    private boolean writable;
    /**
     * The constructor does not set owner or group; SftpTransfer fills them through the setters.
     */
    private String owner;
    private String group;

    public RemoteFile() {
    }

    public RemoteFile(String name, String permissions, boolean directory, boolean link, long size, Date date,
                      boolean readable, boolean writable) {
        this.name = name;
        this.permissions = permissions;
        this.directory = directory;
        this.link = link;
        this.size = size;
        this.date = date;
        this.readable = readable;
        this.writable = writable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilename() {
        return name;
    }

    public void setFilename(String name) {
        this.name = name;
    }

    public String getPermissions() {
        return permissions;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setCollection(boolean collection) {
        this.directory = collection;
    }

    public boolean isCollection() {
        return directory;
    }

    public boolean isLink() {
        return link;
    }

    /** The remote listing shows these apart from plain files (with the link icon). */
    public boolean isHidden() {
        return link;
    }

    /** A dot file: listed only when filtered entries are shown. */
    public boolean isExcluded() {
        return name != null && name.startsWith(".");
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getFilesize() {
        return size;
    }

    public void setFilesize(long size) {
        this.size = size;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
