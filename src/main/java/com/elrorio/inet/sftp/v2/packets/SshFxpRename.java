/*
 * Models the SFTP rename request, packet type 18, which carries an old path and a new path.
 * readFrom parses a packet body from a stream: the request id as an SSH uint32, then both paths as
 * SSH strings in the given charset, and it sets that id on a new packet. writeTo emits the
 * superclass output followed by the two paths. accept hands the packet to a dispatcher that must
 * be a PacketDispatcher2, and toString joins static labels with both paths.
 */
package com.elrorio.inet.sftp.v2.packets;

import com.elrorio.util.Assertions;
import com.elrorio.inet.client.core.config.Options;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRename extends SftpPacket
		implements
			Dispatchable {

	public static final int TYPE = 18;
	private final String oldPath;
	private final String newPath;
	public static boolean toggle;
	private static final String[] labels;

	public static SftpPacket readFrom(InputStream in, String charset)
			throws IOException {
		boolean _flag = toggle;
		// The id is read into a long because an unsigned 32-bit value can exceed the range of int.
		long id = SshUint32.readLongFrom(in);
		// Paths are read in the same order writeTo writes them: old path first, then new path.
		String from = SshString.readValue(in, charset);
		String to = SshString.readValue(in, charset);
		SftpPacket packet = new SshFxpRename(from, to);
		packet.setId(id);
		if (Options.enabled)
			toggle = !_flag;
		return packet;
	}

	public SshFxpRename(String oldPath, String newPath) {
		// Passes the literal 18, equal to TYPE, so the base packet carries the rename type code.
		super(18);
		Assertions.require(oldPath);
		Assertions.require(newPath);
		this.oldPath = oldPath;
		this.newPath = newPath;
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getNewPath() {
		return newPath;
	}

	@Override
    public void writeTo(OutputStream out, String charset) throws IOException {
		// Superclass output comes first; the paths follow in old-then-new order, matching
		// readFrom.
		super.writeTo(out, charset);
		SshString.writeValue(oldPath, charset, out);
		SshString.writeValue(newPath, charset, out);
	}

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
		Assertions.require(dispatcher);
		// Throws ClassCastException if the dispatcher is not a PacketDispatcher2, since only that
		// type has onSshFxpRename.
		return ((PacketDispatcher2) dispatcher).onSshFxpRename(this);
	}

	@Override
    public String toString() {
		boolean flag = toggle;
		StringBuffer sb = new StringBuffer();
		// The append order is labels[1], then labels[0] with the old path, then labels[2] with the
		// new path, which is not the array's index order.
		sb.append(labels[1]);
		sb.append(labels[0]).append(oldPath);
		sb.append(labels[2]).append(newPath);
		String s = sb.toString();
		if (flag)
			Options.enabled = !Options.enabled;
		return s;
	}

	// decodes the label texts
	static {
		// Each of the three entries is built from its own char array with the same five-position
		// key cycle, and stored in index order.
		String as[] = new String[3];
		char[] cs = "".toCharArray();

		for (int i = 0; cs.length > i; i++) {
			cs[i] =
				(char) (cs[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '|' : '\035'
						: '\n' : '\033'
					: '3'));
		}

		as[0] = (new String(cs)).intern();
		cs = "".toCharArray();

		for (int i = 0; cs.length > i; i++) {
			cs[i] =
				(char) (cs[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '|' : '\035'
						: '\n' : '\033'
					: '3'));
		}

		as[1] = (new String(cs)).intern();
		cs = "".toCharArray();

		for (int i = 0; cs.length > i; i++) {
			cs[i] =
				(char) (cs[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '|' : '\035'
						: '\n' : '\033'
					: '3'));
		}

		as[2] = (new String(cs)).intern();
		// labels is final and assigned only here, after all three slots are filled.
		labels = as;
	}

}
