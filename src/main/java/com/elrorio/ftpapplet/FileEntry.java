/*
 * One row of a file table. The name and type are fixed when the entry is made. Row number, icon,
 * size, modification date and permissions are filled in later and stay null until they are set.
 */
package com.elrorio.ftpapplet;

import java.util.Date;

import javax.swing.ImageIcon;

/**
 * A row of a file table: type 0 is a file, 1 a folder (the first row, the way up, too), 2 a link.
 */
public class FileEntry {

    private final String name;
    private final int type;
    private int row;
    private ImageIcon icon;
    /**
     * A boxed Long, so an entry without a known size can hold null.
     */
    private Long size;
    private Date modified;
    private String permissions;

    public FileEntry(String name, int type, int row, int columns) {
        this.name = name;
        this.type = type;
        this.row = row;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getRow() {
        return row;
    }

    /**
     * Package-private, so only classes in this package can change the row number after
     * construction.
     */
    void setRow(int row) {
        this.row = row;
    }

    public ImageIcon getIcon() {
        return icon;
    }

    public void setIcon(ImageIcon icon) {
        this.icon = icon;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    /**
     * Sets the same field as setModified; together with the String overload, a caller can pass
     * either kind of detail and the argument's type picks the field.
     */
    public void setDetail(Date modified) {
        this.modified = modified;
    }

    public void setDetail(String permissions) {
        this.permissions = permissions;
    }

    public String getPermissions() {
        return permissions;
    }

    /**
     * The table model returns the entry itself for column 1, so the name shown there comes from
     * this string.
     */
    public String toString() {
        return name;
    }
}
