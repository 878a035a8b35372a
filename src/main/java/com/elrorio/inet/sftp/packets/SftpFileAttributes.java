/*
 * Holds one SFTP attribute record and converts it to and from its wire form. Each setter stores a
 * value and also raises the matching bit in the presence flags. readFrom and writeTo handle a
 * field only when its bit is set, in a fixed order: size, uid and gid, permissions, the two times,
 * then extensions. A fresh instance therefore writes only its flags. forFile copies what a
 * RemoteFile can supply, skipping any value whose getter throws, and setupFileAttributes pushes
 * owner, group and permissions back onto a RemoteFile.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.filesystem.FilePermissions;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.ssh.types.SshUint64;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SftpFileAttributes {
	public static boolean controlFlag;

	/**
	 * Presence is decided only by these flags; a field holding 0 is still written if its bit is
	 * set.
	 */
	protected AttributePresenceFlags flags;
	protected long size;
	protected int uid;
	protected int gid;
	protected FilePermissions permissions;
	protected long atime;
	protected long mtime;
	protected final Map extensions;

	public static SftpFileAttributes readFrom(InputStream is, String encoding) throws IOException {
		Assertions.notNull(is);
		SftpFileAttributes attrs = new SftpFileAttributes();
		// The flags must be read first because they decide which of the following fields exist in
		// the stream.
		attrs.flags = AttributePresenceFlags.readFrom(is, encoding);
		if (attrs.flags.isSizePresent())
			attrs.setSize(SshUint64.readLongFrom(is));
		if (attrs.flags.isUidGidPresent()) {
			attrs.setUid(SshUint32.readIntFrom(is));
			attrs.setGid(SshUint32.readIntFrom(is));
		}
		if (attrs.flags.isPermissionsPresent())
			attrs.setPermissions(new FilePermissions(SshUint32.readIntFrom(is)));
		// The two times share one flag and always travel as a pair, access time first.
		if (attrs.flags.isAcModTimePresent()) {
			attrs.setAtime(SshUint32.readLongFrom(is));
			attrs.setMtime(SshUint32.readLongFrom(is));
		}
		if (attrs.flags.isExtendedPresent()) {
			// A count of zero or less reads no pairs.
			int extCount = SshUint32.readIntFrom(is);
			for (int i = 0; i < extCount; i++) {
				String key = SshString.readValue(is, encoding);
				byte[] value = SshString.readValue(is);
				attrs.setExtension(key, value);
			}
		}
		return attrs;
	}

	public static SftpFileAttributes forFile(RemoteFile rf) {
		Assertions.notNull(rf);
		SftpFileAttributes attrs = new SftpFileAttributes();
		try {
			attrs.setSize(rf.getFilesize());
		} catch (Exception _ex) {
		}
		try {
			// Owner and group are parsed as decimal numbers. If the owner parses but the group
			// throws, uid is kept and the shared flag is already set, so gid is sent as 0.
			attrs.setUid(Integer.parseInt(rf.getOwner()));
			attrs.setGid(Integer.parseInt(rf.getGroup()));
		} catch (Exception _ex) {
		}
		try {
			attrs.setPermissions(rf.getPermissions());
		} catch (Exception _ex) {
		}
		try {
			// Likewise, if only the modification time throws, the flag is already set and mtime is
			// sent as 0.
			attrs.setAtime(rf.getAccessTime());
			attrs.setMtime(rf.getModificationTime());
		} catch (Exception _ex) {
		}
		return attrs;
	}

	public SftpFileAttributes() {
		this.flags = new AttributePresenceFlags();
		this.size = 0L;
		this.uid = 0;
		this.gid = 0;
		this.permissions = null;
		this.atime = 0L;
		this.mtime = 0L;
		this.extensions = Collections.synchronizedMap(new HashMap());
	}

	public AttributePresenceFlags getFlags() {
		return flags;
	}

	public void setSize(long size) {
		this.size = size;
		flags.setSizePresent();
	}

	public long getSize() {
		return size;
	}

	/**
	 * uid and gid share one flag, so setting either one sends both; the other keeps its current
	 * value, 0 by default.
	 */
	public void setUid(int v) {
		uid = v;
		flags.setUidGidPresent();
	}

	public int getUid() {
		return uid;
	}

	public void setGid(int v) {
		gid = v;
		flags.setUidGidPresent();
	}

	public int getGid() {
		return gid;
	}

	public void setPermissions(FilePermissions permissions) {
		this.permissions = permissions;
		flags.setPermissionsPresent();
	}

	public FilePermissions getPermissions() {
		return permissions;
	}

	/**
	 * Atime and mtime share one flag, so setting either one sends both.
	 */
	public void setAtime(long v) {
		atime = v;
		flags.setAcModTimePresent();
	}

	public long getAtime() {
		return atime;
	}

	public void setMtime(long v) {
		mtime = v;
		flags.setAcModTimePresent();
	}

	public long getMtime() {
		return mtime;
	}

	/**
	 * A repeated key replaces the earlier value, so a record read with duplicate names writes back
	 * fewer pairs.
	 */
	public void setExtension(String key, byte[] value) {
		Assertions.notNull(key);
		Assertions.notNull(value);
		extensions.put(key, value);
		flags.setExtendedPresent();
	}

	public byte[] getExtension(String extension) {
		return (byte[]) extensions.get(extension);
	}

	public void writeTo(OutputStream os, String encoding) throws IOException {
		flags.writeTo(os);
		if (flags.isSizePresent())
			SshUint64.writeLongTo(size, os);
		if (flags.isUidGidPresent()) {
			SshUint32.writeIntTo(uid, os);
			SshUint32.writeIntTo(gid, os);
		}
		if (flags.isPermissionsPresent())
			SshUint32.writeIntTo(permissions.getValue(), os);
		if (flags.isAcModTimePresent()) {
			SshUint32.writeLongTo(atime, os);
			SshUint32.writeLongTo(mtime, os);
		}
		writeExtensionsTo(os, encoding);
	}

	protected void writeExtensionsTo(OutputStream os, String encoding) throws IOException {
		if (flags.isExtendedPresent()) {
			// The count comes from the map size. The pairs follow HashMap iteration order, not the
			// order in which they were added.
			new SshUint32(extensions.size()).writeTo(os);
			Map.Entry e;
			// The loop's update step writes the value after the body writes the key, so each pair
			// goes out name first, then value bytes.
			for (Iterator i = extensions.entrySet().iterator(); i.hasNext(); SshString.writeValue(
					(byte[]) e.getValue(), os)) {
				e = (Map.Entry) i.next();
				SshString.writeValue((String) e.getKey(), encoding, os);
			}

		}
	}

	/**
	 * Only owner, group and permissions are applied, not size or times. Each group fails on its
	 * own, so a rejected owner still lets permissions be set.
	 */
	public void setupFileAttributes(RemoteFile rf) {
		Assertions.notNull(rf);
		try {
			if (flags.isUidGidPresent()) {
				rf.setOwner(Integer.toString(uid));
				rf.setGroup(Integer.toString(gid));
			}
		} catch (Exception _ex) {
		}
		try {
			if (flags.isPermissionsPresent())
				rf.setPermissions(permissions);
		} catch (Exception _ex) {
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("").append(size);
		sb.append("").append(uid);
		sb.append("").append(gid);
		sb.append("").append(atime);
		sb.append("").append(mtime);
		return sb.toString();
	}

}
