package com.elrorio.inet.sftp.v2;

import com.elrorio.util.Assertions;
import com.elrorio.inet.client.core.config.Options;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;

public class SftpFile2 extends SftpFile
{

	private static final String sftpFileTypeMessage;

	/**
	 * <code>SftpFile2</code> constructs a new instance of an SftpFile object
	 * associated with the filename and the SftpClient that will be used to
	 * execute file commands against.
	 * 
	 * @param path the name of the file
	 * @param client the SftpClient to use when referring to the file
	 */
	public SftpFile2(String path, SftpClient2 client) {
		super(path, client);
	}

	/**
	 * <code>SftpFile2</code> constructs a new instance of an SftpFile object
	 * representing a file that is a child of a given directory.
	 * 
	 * @param parent the directory containing the object
	 * @param path the name of the file
	 * @param client the SftpClient to use when referring to the file
	 */
	public SftpFile2(SftpFile2 parent, String path, SftpClient2 client) {
		super(parent, path, client);
	}

	protected SftpFile2(SftpFile2 parent, String path, SftpFileAttributes attrs,
			SftpClient2 client) {
		super(parent, path, attrs, client);
	}

	/**
	 * <code>renameTo</code> attempts to rename the file represented by the
	 * current object to the name specified by the supplied object.
	 * 
	 * @param to the file to which this file will be renamed
	 * @throws SftpException if the underlying Sftp operation results in an Error
	 */
	@Override
    public void renameTo(RemoteFile to) throws SftpException {
		boolean flag = SftpClient2.toggle;
		Assertions.require(to);
		Assertions.require(to instanceof SftpFile, sftpFileTypeMessage);
		String to_path = to.getPath();
		((SftpClient2) client).rename(path, to_path);
		path = to_path;
		if (flag)
			Options.enabled = !Options.enabled;
	}

	// decodes the message text
	static {

		char[] cs = "".toCharArray();

		for (int i = 0; cs.length > i; i++) {
			cs[i] =
				(char) (cs[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '_' : '\u0011'
						: '\u0011' : ']'
					: '\004'));
		}

		sftpFileTypeMessage = new String(cs).intern();

	}

}
