/*
 * Models a request that names an open directory by its handle. readFrom rebuilds it from the
 * request id and the handle bytes, writeTo emits the superclass header followed by the handle as
 * an SSH string, and accept routes it to the dispatcher's readdir callback. The handle bytes are
 * stored as given and are never converted to text.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReaddir extends SftpPacket implements Dispatchable {
	public static final int TYPE = 12;
	/**
	 * The array is held by reference, so the caller who passed it and every caller of getHandle
	 * share it, and any change to its contents changes this packet.
	 */
	private final byte[] handle;
	private static final String DESCRIPTION_PREFIX;

	static {
		DESCRIPTION_PREFIX = decode("");
	}

	/**
	 * Decodes a string stored XOR-encoded with a five-byte repeating key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 51;
					break;
				case 3:
					key = 49;
					break;
				default:
					key = 42;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded results share one String instance across the class.
		return new String(chars).intern();
	}

	/**
     * Reads the packet from the given stream.
     */
    public static SftpPacket readFrom(InputStream inputStream, String charsetName) throws IOException {
		// Nothing here reads the type byte, so the stream must already be positioned at the
		// request id.
		long id = SshUint32.readLongFrom(inputStream);
        byte[] handle = SshString.readValue(inputStream);
        return new SshFxpReaddir(id, handle);
    }

	private SshFxpReaddir(long id, byte[] handle) {
        // Chaining to the public constructor runs the null check before the id is applied.
        this(handle);
        setId(id);
    }

    public SshFxpReaddir(byte[] handle) {
        super(TYPE);
        Assertions.checkNotNull(handle);
        this.handle = handle;
	}

    public byte[] getHandle() {
		return handle;
	}

	@Override
	public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        // The header comes first and the handle second, which is the order readFrom reads them
        // back.
        super.writeTo(outputStream, charsetName);
        SshString.writeValue(handle, outputStream);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Assertions.checkNotNull(dispatcher);
        return dispatcher.onSshFxpReaddir(this);
    }

    @Override
    public String toString() {
		return DESCRIPTION_PREFIX + handle;
	}
}
