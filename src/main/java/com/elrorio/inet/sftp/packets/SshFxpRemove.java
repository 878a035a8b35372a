/*
 * Models a request to delete a file by name. readFrom reads the request id and a charset-decoded
 * file name and builds the packet through a private constructor that also sets the id. writeTo
 * emits the header and then the name encoded with the charset it is given. accept sends the packet
 * to the dispatcher's remove callback, and toString joins a fixed prefix with the name.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRemove extends SftpPacket implements Dispatchable {
	public static final int TYPE = 13;
	/**
	 * Set once in the constructor after a null check, so it is never null on a built packet.
	 */
	private final String fileName;
	private static final String DESCRIPTION_PREFIX;

	static {
		DESCRIPTION_PREFIX = decode("");
	}

	/**
	 * Decodes a string stored XOR-encoded with a five-byte repeating key.
	 */
	private static String decode(String encoded) {
		// Each character index picks one of five keys in rotation, so index 0 and index 5 use the
		// same key.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 111;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 35;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
     * Reads the packet from the given stream.
     */
    public static SftpPacket readFrom(InputStream inputStream, String charsetName) throws IOException {
		long id = SshUint32.readLongFrom(inputStream);
        // The name is read after the id, and writeTo writes it after the header in the same order.
        String fileName = SshString.readValue(inputStream, charsetName);
        return new SshFxpRemove(id, fileName);
    }

	private SshFxpRemove(long id, String fileName) {
        this(fileName);
        // The id is set after construction because the public constructor takes no id.
        setId(id);
    }

    public SshFxpRemove(String fileName) {
		super(TYPE);
        Assertions.checkNotNull(fileName);
        this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        super.writeTo(outputStream, charsetName);
        SshString.writeValue(fileName, charsetName, outputStream);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        // A null dispatcher fails the assertion before any callback runs.
        Assertions.checkNotNull(dispatcher);
        return dispatcher.onSshFxpRemove(this);
    }

    @Override
    public String toString() {
		return DESCRIPTION_PREFIX + fileName;
	}
}
