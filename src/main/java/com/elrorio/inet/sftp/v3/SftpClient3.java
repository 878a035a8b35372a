package com.elrorio.inet.sftp.v3;

import com.elrorio.util.Assertions;
import com.elrorio.inet.client.core.config.Options;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.encoding2.transport.Transport;
import com.elrorio.inet.sftp.RequestException;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.v2.SftpClient2;
import com.elrorio.inet.sftp.v3.packets.SshFxpReadlink;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v3.packets.SshFxpSymlink;

import java.io.IOException;

/*
 * <code>SftpClient3</code>  provides an implementation of {@link SftpClient}
 * based on Version 3 of the Sftp protocol.
 */

public class SftpClient3 extends SftpClient2 {

	public static final int VERSION = 3;
	public static int counter;
	private static final String[] messages;

	/**
	 * <code>SftpClient3</code> constructs a new instance this class that
	 * communicates with the remote server using the supplied
	 * {@link com.elrorio.inet.encoding2.transport.Transport Transport} instance.
	 * 
	 * @param encoding The transport to use for communication
	 * @throws IOException if the SftpClient cannot be created
	 */
	public SftpClient3(Transport encoding, SftpConfiguration config)
			throws IOException {
		this(3, encoding, config);
		setupReader();
		initProtocol();
	}

	protected SftpClient3(int version, Transport encoding,
			SftpConfiguration config) throws IOException
	{
		super(version, encoding, config);
	}

	@Override
    protected void setupReader() {
		super.setupReader();
		registerPacket(101, SshFxpStatus2.class);
	}

	/**
	 * <code>getFile</code> returns a new initialized instance of an
	 * {@link SftpFile3 SftpFile3} that is associated with the current instance
	 * of this class.
	 * 
	 * @param uri the file name of the associated file
	 * @return an initialized instance of an SftpFile
	 */
	@Override
	public RemoteFile getFile(String uri) {
		Assertions.require(uri);
		return new SftpFile3(uri, this);
	}

	/**
	 * <code>getFile</code> returns a new initialized instance of an
	 * {@link SftpFile3 SftpFile3} that is associated with the current instance
	 * of this class and specified parent and child names.
	 * 
	 * @param parent the parent directory of the associated file
	 * @param child the filename of the associated file, relative to the parent
	 * @return an initialized instance of an SftpFile
	 */
	@Override
	public RemoteFile getFile(RemoteFile parent, String child) {
		Assertions.require(parent);
		Assertions.require(child);
		Assertions.require(parent instanceof SftpFile3, messages[0]);
		return new SftpFile3((SftpFile3) parent, child, this);
	}

	/**
	 * <code>getFile</code> returns a new initialized instance of an
	 * {@link SftpFile3 SftpFile3} that is associated with the current instance
	 * of this class and specified parent and child names.
	 * 
	 * @param parent the parent directory of the associated file
	 * @param child the filename of the associated file, relative to the parent
	 * @param attributes a set of SFTP file attributes
	 * @return an initialized instance of an SftpFile
	 */
	@Override
	public RemoteFile getFile(RemoteFile parent,
			String child,
			SftpFileAttributes attributes) {
		int i = counter;
		Assertions.require(parent);
		Assertions.require(child);
		Assertions.require(parent instanceof SftpFile3, messages[0]);
		SftpFile3 file =
				new SftpFile3((SftpFile3) parent, child, attributes,
						this);
		if (Options.enabled)
			counter = ++i;
		return file;
	}

	/**
	 * <code>readLink</code> attempts to resolve a link to the real file.
	 * 
	 * @param path the Sftp file path
	 * @return the SSH resolved path
	 * @throws SftpException if an error occurs reading the link
	 * @throws RequestException if the request is unsuccessful
	 */
	public String readLink(String path) throws SftpException {
		int i = counter;
		SshFxpReadlink request = new SshFxpReadlink(path);
		SftpPacket response = sendRequest(request);
		assertNoError(request, response);
		if (i == 0 && !(response instanceof SshFxpName))
			throw new RequestException(messages[1], request, response);
		SftpName links[] = ((SshFxpName) response).getNames();
		if (i == 0 && links.length == 0)
			throw new RequestException(messages[2], request, response);
		SftpName link = links[0];
		String link_name = link.getFileName(getCharset());
		if (i != 0)
			Options.enabled = !Options.enabled;
		return link_name;
	}

	/**
	 * <code>symlink</code> requests the creation of a symbolic link between
	 * the two supplied paths.
	 * 
	 * @param source the source path
	 * @param destination the destination path
	 * @throws SftpException if an error occurs creating the link
	 */
	public void symlink(String source, String destination)
			throws SftpException {
		SshFxpSymlink request = new SshFxpSymlink(source, destination);
		sendStatusRequest(request);
	}

	/**
	 * <code>assertNoError</code> checks the response returned from the remote
	 * server to a request and throws a RequestException with the message
	 * supplied by the server if the response is a status packet.
	 * 
	 * @param request the request that was sent
	 * @param response the response received
	 * @throws RequestException if the response is a status packet
	 */
	@Override
    protected void assertNoError(SftpPacket request,
			SftpPacket response) throws RequestException {
		if (counter == 0 &&
			!(response instanceof SshFxpStatus2))
			return;
		SshFxpStatus2 status = (SshFxpStatus2) response;
		throw new RequestException(status.getMessage(), request, response);
	}

	/**
	 * <code>assertStatusOK</code> checks the response status received in
	 * response to the supplied request and throws a RequestException
	 * if the status did not represent the successful completion of the
	 * request.
	 * 
	 * @param request the request that was sent to the server
	 * @param response the response from the server
	 * @throws RequestException if the request response did not indicate
	 *             completion
	 */
	@Override
    protected void assertStatusOK(SftpPacket request,
			SftpPacket response) throws RequestException {
		if (counter == 0 &&
			!(response instanceof SshFxpStatus2))
			throw new RequestException(messages[1], request, response);
		SshFxpStatus2 status = (SshFxpStatus2) response;
		if (status.getCode() != 0)
			throw new RequestException(status.getMessage(), request, response);
		else
			return;
	}

	// decodes the message texts
	static {
		String as[] = new String[3];
		char ac[] = "".toCharArray();

		for (int i = 0; ac.length > i; i++) {
			ac[i] =
				(char) (ac[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\037'
						: 'i' : 'Z'
					: '&'
					: 'A'));
		}

		as[0] = (new String(ac)).intern();
		ac = "".toCharArray();

		for (int i = 0; ac.length > i; i++) {
			ac[i] =
				(char) (ac[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\037'
						: 'i' : 'Z'
					: '&'
					: 'A'));
		}

		as[1] = (new String(ac)).intern();
		ac = "".toCharArray();

		for (int i = 0; ac.length > i; i++) {
			ac[i] =
				(char) (ac[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\037'
						: 'i' : 'Z'
					: '&'
					: 'A'));
		}

		as[2] = (new String(ac)).intern();
		messages = as;
	}

}
