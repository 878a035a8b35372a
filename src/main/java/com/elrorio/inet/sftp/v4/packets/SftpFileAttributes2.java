/*
 * Converts SFTP version 4 file attributes between objects and their wire form. readFrom reads the
 * presence flags, then the type byte, then each optional field in a fixed order: size, owner and
 * group, permissions, access, create and modify times, ACL, extensions. It takes a field only when
 * its flag bit is set. writeTo emits the same order from the stored flags, so the flags decide
 * what is written, not which fields hold values. of adapts attributes of the base type to this
 * form.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.filesystem.FilePermissions;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.ssh.types.SshUint64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Version 4 file attributes: a type byte, owner and group names, and 64-bit times. */
public class SftpFileAttributes2 extends SftpFileAttributes {

    public static final int TYPE_REGULAR = 1;
    public static final int TYPE_DIRECTORY = 2;

    /**
     * Sent as the type byte by writeTo; readFrom replaces it with the received byte.
     */
    protected int fileType = 5;
    protected String owner = "";
    protected String group = "";
    protected long createTime;
    private String acl = "";

    public SftpFileAttributes2() {
        flags = new AttributePresenceFlags2();
    }

    /** These attributes in version 4 form. */
    public static SftpFileAttributes2 of(SftpFileAttributes a) {
        // An object that is already version 4 is returned as is, not copied, so changes to the
        // result show in the argument.
        if (a instanceof SftpFileAttributes2) {
            return (SftpFileAttributes2) a;
        }
        // Only size and permissions are carried over, each only when its flag is set in the
        // source; no other field of the source is read.
        SftpFileAttributes2 v4 = new SftpFileAttributes2();
        if (a.getFlags().isSizePresent()) {
            v4.setSize(a.getSize());
        }
        if (a.getFlags().isPermissionsPresent()) {
            v4.setPermissions(a.getPermissions());
        }
        return v4;
    }

    public static SftpFileAttributes readFrom(InputStream is, String encoding) throws IOException {
        SftpFileAttributes2 a = new SftpFileAttributes2();
        // The cast holds because AttributePresenceFlags2.readFrom always builds an
        // AttributePresenceFlags2.
        AttributePresenceFlags2 f = (AttributePresenceFlags2) AttributePresenceFlags2.readFrom(is, encoding);
        a.flags = f;
        // The type byte follows the flags directly, before any optional field.
        a.fileType = is.read();
        if (f.isSizePresent()) {
            a.size = SshUint64.readLongFrom(is);
        }
        if (f.isOwnerGroupPresent()) {
            a.owner = SshString.readValue(is, encoding);
            a.group = SshString.readValue(is, encoding);
        }
        if (f.isPermissionsPresent()) {
            a.permissions = new FilePermissions(SshUint32.readIntFrom(is));
        }
        // When subsecond times are flagged, each of the three times is followed by a uint32 that
        // readTime consumes.
        boolean nsec = f.isSubsecondTimesPresent();
        if (f.isAcModTimePresent()) {
            a.atime = readTime(is, nsec);
        }
        if (f.isCreateTimePresent()) {
            a.createTime = readTime(is, nsec);
        }
        if (f.isModifyTimePresent()) {
            a.mtime = readTime(is, nsec);
        }
        if (f.isAclPresent()) {
            // The ACL is decoded as ISO-8859-1 whatever encoding the caller passed.
            a.acl = SshString.readValue(is, "ISO-8859-1");
        }
        if (f.isExtendedPresent()) {
            // The count is a uint32; each extension is a name decoded with the caller's encoding
            // and a value kept as raw bytes.
            for (int i = SshUint32.readIntFrom(is); i > 0; i--) {
                a.setExtension(SshString.readValue(is, encoding), SshString.readValue(is));
            }
        }
        return a;
    }

    /**
     * Returns the 64-bit seconds; when nsec is set, the following uint32 is read only to keep the
     * stream aligned, and its value is dropped.
     */
    private static long readTime(InputStream is, boolean nsec) throws IOException {
        long t = SshUint64.readLongFrom(is);
        if (nsec) {
            SshUint32.readLongFrom(is);
        }
        return t;
    }

    public int getFileType() {
        return fileType;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public void writeTo(OutputStream os, String encoding) throws IOException {
        // The constructor and readFrom both set flags to an AttributePresenceFlags2, so the cast
        // holds for objects built here.
        AttributePresenceFlags2 f = (AttributePresenceFlags2) flags;
        f.writeTo(os);
        os.write(fileType);
        if (f.isSizePresent()) {
            SshUint64.writeLongTo(size, os);
        }
        if (f.isOwnerGroupPresent()) {
            SshString.writeValue(owner, encoding, os);
            SshString.writeValue(group, encoding, os);
        }
        if (f.isPermissionsPresent()) {
            SshUint32.writeIntTo(permissions.getValue(), os);
        }
        // Times go out in the order readFrom expects, so a written block reads back field for
        // field.
        boolean nsec = f.isSubsecondTimesPresent();
        if (f.isAcModTimePresent()) {
            writeTime(os, atime, nsec);
        }
        if (f.isCreateTimePresent()) {
            writeTime(os, createTime, nsec);
        }
        if (f.isModifyTimePresent()) {
            writeTime(os, mtime, nsec);
        }
        if (f.isAclPresent()) {
            SshString.writeValue(acl, "ISO-8859-1", os);
        }
        writeExtensionsTo(os, encoding);
    }

    /**
     * With nsec set, a zero uint32 follows the seconds, so subsecond parts are always sent as 0.
     */
    private static void writeTime(OutputStream os, long t, boolean nsec) throws IOException {
        SshUint64.writeLongTo(t, os);
        if (nsec) {
            SshUint32.writeIntTo(0, os);
        }
    }
}
