/*
 * Models a request to remove a directory by path. The stream holds the request id and then a
 * charset-decoded path, and writeTo writes the header and the path back in that order. accept
 * passes the packet to the dispatcher's rmdir callback. The path is checked for null in the public
 * constructor, and the private constructor reuses that constructor and then sets the id read from
 * the stream.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRmdir extends SftpPacket implements Dispatchable {
    public static final int TYPE = 15;
    /**
     * Null is rejected by the public constructor, and the field is final, so the path cannot
     * change after construction.
     */
    private final String path;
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
                    key = 123;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Equal decoded strings come back as the same interned instance.
        return new String(chars).intern();
    }

    /**
     * Reads the packet from the given stream.
     */
    public static SftpPacket readFrom(InputStream inputStream, String charsetName) throws IOException {
		long id = SshUint32.readLongFrom(inputStream);
        // The value read here is the same field that is stored as path, although it is named
        // dirName locally.
        String dirName = SshString.readValue(inputStream, charsetName);
        return new SshFxpRmdir(id, dirName);
    }

	private SshFxpRmdir(long id, String path) {
        // Chaining keeps one place for the null check, and setId runs only after the object is
        // fully built.
        this(path);
        setId(id);
	}

    public SshFxpRmdir(String path) {
        super(TYPE);
        Assertions.checkNotNull(path);
        this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        super.writeTo(outputStream, charsetName);
        // The charset name passed here should match the one used to read the packet if the same
        // bytes are to be written back.
        SshString.writeValue(path, charsetName, outputStream);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Assertions.checkNotNull(dispatcher);
        // The dispatcher's rmdir callback decides the returned packet, and this method adds
        // nothing to it.
        return dispatcher.onSshFxpRmdir(this);
    }

    @Override
    public String toString() {
		return DESCRIPTION_PREFIX + path;
	}
}
