/*
 * Models one SFTP name entry: the file name and long name as raw bytes, followed by an attribute
 * record, read and written in that order. Names stay undecoded until getFileName(encoding) is
 * called, and the encoding passed to readFrom and writeTo reaches only the attribute record.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.util.StringUtils;
import com.elrorio.util.Assertions;
import com.elrorio.util.ByteFormatter;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SftpName {

	protected final byte fileName[];
	protected final byte longName[];
	protected final SftpFileAttributes attrs;

	public static SftpName readFrom(InputStream is, String encoding) throws IOException {
		Assertions.notNull(is);
		// Both names are read as raw bytes without decoding, so the encoding is used only inside
		// the attribute record.
		byte[] name = SshString.readValue(is);
		byte[] longName = SshString.readValue(is);
		SftpFileAttributes attrs = SftpFileAttributes.readFrom(is, encoding);
		return new SftpName(name, longName, attrs);
	}

	/**
	 * All three parts are required; the arrays are stored as given, so later changes by the caller
	 * show through.
	 */
	public SftpName(byte fileName[], byte longName[], SftpFileAttributes attrs) {
		Assertions.notNull(fileName);
		this.fileName = fileName;
		Assertions.notNull(longName);
		this.longName = longName;
		Assertions.notNull(attrs);
		this.attrs = attrs;
	}

	public byte[] getFileName() {
		return fileName;
	}

	public String getFileName(String encoding) {
		return StringUtils.decode(fileName, encoding);
	}

	public byte[] getLongName() {
		return longName;
	}

	public SftpFileAttributes getAttrs() {
		return attrs;
	}

	/**
	 * Writes in the same order that readFrom reads, so writeTo's output can be parsed back by
	 * readFrom.
	 */
	public void writeTo(OutputStream os, String encoding) throws IOException {
		Assertions.notNull(os);
		SshString.writeValue(fileName, os);
		SshString.writeValue(longName, os);
		attrs.writeTo(os, encoding);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("").append(ByteFormatter.format(fileName));
		buf.append("").append(ByteFormatter.format(longName));
		buf.append("").append(attrs);
		buf.append('}');
		return buf.toString();
	}

}
