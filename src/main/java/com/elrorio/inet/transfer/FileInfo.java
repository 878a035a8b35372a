/*
 * Holds one entry of a remote directory listing: name, size, owner, group, permissions, date and
 * time text, and the directory and link flags, next to the raw line it was read from. A parser can
 * fill an entry field by field through the setters, or build it at once with the long constructor.
 * toString returns the raw line, and isDirectory reads both the directory flag and the permission
 * string.
 */
package com.elrorio.inet.transfer;

import java.util.Date;

/**
 * One entry of a remote directory listing, as a {@link HeaderReader} parsed it from its raw line.
 */
public class FileInfo
{
    private String name;
    private long size;
    private String owner;
    private String group;
    private String permissions;
    private String date;
    private String time;
    private boolean directory;
    private boolean link;
    private String linkTarget;
    private final String raw;
    private Date lastModified;

    /**
     * Sets only the name and the raw line. Size stays 0, the flags stay false and the other fields
     * stay null until setters fill them.
     */
    public FileInfo(String name, String raw, HeaderReader reader) {
        this.name = name;
        this.raw = raw;
    }

    public FileInfo(String name, long size, String owner, String group, String permissions, String date, String time,
                    boolean directory, boolean link, String linkTarget, int links, String raw, Date lastModified) {
        // Chains to the short constructor so that the final raw field is assigned in one place.
        this(name, raw, null);
        this.size = size;
        this.owner = owner;
        this.group = group;
        this.permissions = permissions;
        this.date = date;
        this.time = time;
        this.directory = directory;
        this.link = link;
        this.linkTarget = linkTarget;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return name;
    }

    public void setFilename(String name) {
        this.name = name;
    }

    public long getFilesize() {
        return size;
    }

    public void setSize(String size) {
        // Throws NumberFormatException for text that is not a plain decimal number. For example,
        // "1024" gives 1024, but "1,024" throws.
        this.size = Long.parseLong(size);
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

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setPermission(String permissions) {
        this.permissions = permissions;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** Directory when set so, or when the permissions begin with the directory letter. */
    public boolean isDirectory() {
        // The && binds tighter than ||. For example, permissions "drwxr-xr-x" with the flag false
        // gives true. With null permissions, only the flag decides.
        return directory || permissions != null && permissions.startsWith("d");
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    /** Returns the raw listing line. */
    public String toString() {
        return raw;
    }
}
