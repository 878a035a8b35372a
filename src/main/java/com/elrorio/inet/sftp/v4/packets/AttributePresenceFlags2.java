/*
 * Reads and tests the version 4 attribute presence bits of an SFTP attribute block. readFrom fills
 * the inherited value from one uint32 on the stream, and each getter masks a single bit of it
 * through the inherited is test. Create time, modify time and owner/group can be set by OR-ing
 * their bit in, while ACL and subsecond times can only be read.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.AttributePresenceFlags;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/** The version 4 attribute flags. Size, permissions and access time keep their version 3 bits. */
public class AttributePresenceFlags2 extends AttributePresenceFlags {

    public static AttributePresenceFlags readFrom(InputStream is, String encoding) throws IOException {
        AttributePresenceFlags2 f = new AttributePresenceFlags2();
        f.value = SshUint32.readIntFrom(is);
        return f;
    }

    public boolean isCreateTimePresent() {
        return is(0x10);
    }

    public void setCreateTimePresent() {
        value |= 0x10;
    }

    public boolean isModifyTimePresent() {
        return is(0x20);
    }

    public void setModifyTimePresent() {
        value |= 0x20;
    }

    public boolean isAclPresent() {
        return is(0x40);
    }

    public boolean isOwnerGroupPresent() {
        return is(0x80);
    }

    public void setOwnerGroupPresent() {
        value |= 0x80;
    }

    public boolean isSubsecondTimesPresent() {
        return is(0x100);
    }
}
