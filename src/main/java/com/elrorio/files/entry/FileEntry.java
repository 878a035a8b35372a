/*
 * FileEntry holds one file or directory record: name, path, size, modification date, checksum and
 * directory flag. It also defines the comparisons used to tell two records apart. The constructor
 * normalizes slashes through PathUtils and, for directories, folds name and path into the name
 * field. equals checks every property, while matches checks kind, path and name plus one property
 * chosen by a strict code. Nearly every method branches on the shared PathUtils.mode, and hashCode
 * can advance that value, so one call can change what later calls on any entry do.
 */
package com.elrorio.files.entry;

import com.elrorio.inet.client.common.util.Options;

import java.util.Date;

/**
 * Simple abstraction to describe a file or directory entry.
 */
public class FileEntry {

    private String path = null;
    private String name = null;
    /**
     * -1 marks a size that was not supplied; hashCode folds it to 0.
     */
    private long size = -1L;
    private Date lastModified = null;
    private String checksum = null;
    private boolean directory = false;

    public FileEntry(String path, String name, long size, Date lastModified, String checksum,
                     boolean directory) {
        // With mode 0, a directory keeps a null path and stores name, a slash and path as its
        // name, so "C:\data" and "sub" give "C:/data/sub". A file keeps both fields, each
        // normalized separately.
        int mode = PathUtils.mode;
        this.directory = directory;
        if (mode == 0) {
            if (directory) {
                this.name = PathUtils.normalizeSlashes(name + "/" + path);
                if (mode != 0) {
                    this.path = PathUtils.normalizeSlashes(path);
                    this.name = PathUtils.normalizeSlashes(name);
                }
            } else {
                this.path = PathUtils.normalizeSlashes(path);
                this.name = PathUtils.normalizeSlashes(name);
            }
        } else {
            this.name = PathUtils.normalizeSlashes(name);
        }
        this.size = size;
        this.lastModified = lastModified;
        this.checksum = checksum;
    }

    /**
     * For a file the full name is name, a slash and path, so "docs" and "a.txt" give "docs/a.txt".
     * A directory already holds that joined form in name, so only name is normalized.
     */
    public String getFullName() {
        return this.directory ? PathUtils.normalizeSlashes(this.name + "") :
                PathUtils.normalizeSlashes(this.name + "/" + this.path);
    }

    /**
     * Tests the path against a comma-separated suffix list, ignoring case, so "a.TXT" matches
     * "txt, .log". With mode 0 the first hit returns true and no hit returns false. The path must
     * not be null, which rules out directories; removeMatching skips them before calling.
     */
    public boolean endsWithAny(String extensions) {
        int mode = PathUtils.mode;
        String[] patterns = PathUtils.splitSuffixes(extensions);
        int i = 0;
        while (true) {
            if (i < patterns.length) {
                boolean match = this.path.toLowerCase().endsWith(patterns[i].toLowerCase());
                if (mode != 0) {
                    return match;
                }
                if (mode == 0 && match) {
                    return true;
                }
                i++;
                if (mode != 0) {
                    break;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean equals(Object o) {
        // With mode 0 the checks run in this order: identity, type, size, directory flag, then
        // path, name and date. Path, name and date use null-aware equality, so two nulls count as
        // equal and a single null does not.
        int mode = PathUtils.mode;
        Object obj = this;
        if (mode == 0) {
            if (obj == o) {
                return true;
            }
            obj = o;
        }
        if (mode == 0) {
            if (!(obj instanceof FileEntry)) {
                return false;
            }
            obj = o;
        }
        FileEntry fileEntry = (FileEntry) obj;
        int order = Long.compare(this.size, fileEntry.size);
        if (mode == 0) {
            if (order != 0) {
                return false;
            }
            order = this.directory ? 1 : 0;
        }
        if (order != (fileEntry.directory ? 1 : 0)) {
            return false;
        }

        String ePath = this.path;
        if (mode == 0) {
            if (ePath != null) {
                if (!ePath.equals(fileEntry.path)) {
                    return false;
                }
            } else if (fileEntry.path != null) {
                return false;
            }
            ePath = this.name;
        }
        if (mode == 0 && ePath != null) {
            if (!this.name.equals(fileEntry.name)) {
                return false;
            }
        } else {
            if (mode == 0) {
                ePath = fileEntry.name;
            }
            if (ePath != null) {
                return false;
            }
        }

        Date date = this.lastModified;
        if (mode == 0 && date != null) {
            if (!date.equals(fileEntry.lastModified)) {
                return false;
            }
        } else {
            if (mode == 0) {
                date = fileEntry.lastModified;
            }
            if (date != null) {
                return false;
            }
        }

        // Checksums that are equal ignoring case, or both null, give true; exactly one null gives
        // false.
        String sum = this.checksum;
        if (mode == 0) {
            if (sum != null) {
                if (sum.equalsIgnoreCase(fileEntry.checksum)) {
                    return true;
                }
            } else if (fileEntry.checksum == null) {
                return true;
            }
            if (sum == null || fileEntry.checksum == null) {
                return false;
            }
        }
        // Checksums that differ as text are compared as hexadecimal numbers
        long thisLongSum = Long.parseLong(sum, 16);
        // "00FF" and "ff" count as equal here. Text beyond what a positive long holds, such as
        // sixteen f digits, makes parseLong throw NumberFormatException.
        long fsLongSum = Long.parseLong(fileEntry.checksum, 16);
        // The wrapping difference is zero only when the two longs are equal, so the test is exact.
        long part = thisLongSum - fsLongSum;
        if (mode == 0) {
            return part == 0;
        }
        return part != 0;
    }

    /**
     * With mode 0, kind, path and name must agree first, and then strict adds at most one
     * property. Any other strict value, such as 3, adds none and returns true.
     */
    public boolean matches(Object o, int strict) {
        int mode = PathUtils.mode;
        Object obj = this;
        if (mode == 0) {
            if (obj == o) {
                return true;
            }
            obj = o;
        }
        if (mode == 0) {
            if (!(obj instanceof FileEntry)) {
                return false;
            }
            obj = o;
        }
        FileEntry fileEntry = (FileEntry) obj;
        if (mode == 0) {
            if (this.directory != fileEntry.directory) {
                return false;
            }
        }
        String thisPath = this.path;
        if (mode == 0) {
            if (thisPath != null) {
                if (!thisPath.equals(fileEntry.path)) {
                    return false;
                }
            } else if (fileEntry.path != null) {
                return false;
            }
            thisPath = this.name;
        }
        if (mode == 0 && thisPath != null) {
            if (!this.name.equals(fileEntry.name)) {
                return false;
            }
        } else {
            if (mode == 0) {
                thisPath = fileEntry.name;
            }
            if (thisPath != null) {
                return false;
            }
        }
        if (mode != 0) {
            return (strict & 1) != 0;
        }
        // strict selects the extra property to compare: 1 size, 0 modification date, 2 checksum
        if (strict == 1) {
            if (this.size != fileEntry.size) {
                return false;
            }
        }
        if (strict == 0) {
            Date date = this.lastModified;
            if (date != null) {
                if (!date.equals(fileEntry.lastModified)) {
                    return false;
                }
            } else if (fileEntry.lastModified != null) {
                return false;
            }
        }
        if (strict == 2) {
            String sum = this.checksum;
            if (sum != null) {
                if (sum.equalsIgnoreCase(fileEntry.checksum)) {
                    return true;
                }
            } else if (fileEntry.checksum == null) {
                return true;
            }
            if (sum == null || fileEntry.checksum == null) {
                return false;
            }
            long thisLongSum = Long.parseLong(sum, 16);
            long fsLongSum = Long.parseLong(fileEntry.checksum, 16);
            long part = thisLongSum - fsLongSum;
            return part == 0;
        }
        return true;
    }

    /**
     * Mixes path, name, size, date and the directory flag with multiplier 29, with nulls counting
     * as 0. The checksum is left out, so entries that equals accepts because of numerically equal
     * checksums, like "ff" and "00FF", still hash alike.
     */
    @Override
    public int hashCode() {
        int result = 0;
        int mode = PathUtils.mode;
        int hash;
        String ePath = this.path;
        if (mode == 0) {
            if (ePath == null) {
                hash = 0;
            } else {
                hash = this.path.hashCode();
            }
        } else {
            hash = ePath.hashCode();
        }

        result = (29 * result) + hash;
        ePath = this.name;
        if (mode == 0) {
            if (ePath == null) {
                hash = 0;
            } else {
                hash = this.name.hashCode();
            }
        } else {
            hash = ePath.hashCode();
        }

        result = (29 * result) + hash;
        // The size is folded into an int; for -1 the upper and lower 32 bits cancel to 0.
        result = (29 * result) + (int) (this.size ^ (this.size >>> 32));
        Date date = this.lastModified;
        if (mode == 0) {
            if (date == null) {
                hash = 0;
            } else {
                hash = this.lastModified.hashCode();
            }
        } else {
            hash = date.hashCode();
        }

        result = (29 * result) + hash;
        boolean eq = this.directory;
        result = (29 * result) + (mode == 0 ? (eq ? 1 : 0) : (eq ? 1 : 0));
        // When Options.enabled is set, each call increments the shared PathUtils.mode, and every
        // method that reads it then takes its nonzero branches.
        if (Options.enabled) {
            mode++;
            PathUtils.mode = mode;
        }
        return result;
    }

    /**
     * Joins name, path, size and date with no separators, so "docs", "a.txt" and size 10 give
     * "docsa.txt10" followed by the date text, or "null" if no date is set.
     */
    @Override
    public String toString() {
        return "" + (this.directory ? "" : "") + "" +
                this.name + "" + this.path +
                "" + this.size + "" + this.lastModified;
    }
}
