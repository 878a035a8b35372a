/*
 * Keeps the attribute flags word as a bit set. readFrom and writeTo move it as a uint32, and each
 * is/set pair tests or sets one bit. The setters only add bits and never clear them.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The flags word of SFTP file attributes: which fields follow. */
public class AttributePresenceFlags {

    /**
     * Protected so subclasses can test further bits. The value starts at 0, meaning no optional
     * field follows.
     */
    protected int value;

    public static AttributePresenceFlags readFrom(InputStream is, String encoding) throws IOException {
        AttributePresenceFlags f = new AttributePresenceFlags();
        f.value = SshUint32.readIntFrom(is);
        return f;
    }

    public void writeTo(OutputStream os) throws IOException {
        SshUint32.writeIntTo(value, os);
    }

    /**
     * True when any bit of the mask is set; for the single-bit masks used here, that is the flag
     * itself.
     */
    protected boolean is(int bit) {
        return (value & bit) != 0;
    }

    public boolean isSizePresent() {
        return is(0x1);
    }

    public void setSizePresent() {
        value |= 0x1;
    }

    public boolean isUidGidPresent() {
        return is(0x2);
    }

    public void setUidGidPresent() {
        value |= 0x2;
    }

    public boolean isPermissionsPresent() {
        return is(0x4);
    }

    public void setPermissionsPresent() {
        value |= 0x4;
    }

    public boolean isAcModTimePresent() {
        return is(0x8);
    }

    public void setAcModTimePresent() {
        value |= 0x8;
    }

    public boolean isExtendedPresent() {
        // 0x80000000 is the int sign bit, so the word is negative when this flag is set. The AND
        // test is unaffected.
        return is(0x80000000);
    }

    public void setExtendedPresent() {
        value |= 0x80000000;
    }

    @Override
    public String toString() {
        // Hex shows the bits directly: size plus permissions gives "5", and the extended bit alone
        // gives "80000000".
        return Integer.toHexString(value);
    }
}
