/*
 * Models a request to apply file attributes to a path. The stream holds the request id, then the
 * path as a charset-decoded string, then an attribute block parsed by SftpFileAttributes, and
 * writeTo emits the header followed by those two fields in the same order. Both fields are
 * required non-null at construction. accept routes the packet to the dispatcher's setstat
 * callback, and toString builds a labelled description from three fixed labels.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSetstat extends SftpPacket implements Dispatchable {
    public static final int TYPE = 9;
    /**
     * Never null after construction, because the constructor asserts it.
     */
    private final SftpFileAttributes attrs;
    private final String path;
    private static final String[] LABELS;

    static {
        // Three labels are decoded once at class load and shared by every toString call.
        String[] labels = new String[3];
        labels[0] = decode("");
        labels[1] = decode("");
        labels[2] = decode("");
        LABELS = labels;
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
                    key = 9;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 81;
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
        String filePath = SshString.readValue(inputStream, charsetName);
        // The attributes must be read after the path, because readFrom, like writeTo, lays out the
        // path first and the attribute block second.
        SftpFileAttributes attrs = SftpFileAttributes.readFrom(inputStream, charsetName);
        // Unlike the other packet types, there is no private id-taking constructor here, so the
        // public constructor builds the packet and the id is set afterward on the result.
        SftpPacket sftpPacket = new SshFxpSetstat(filePath, attrs);
	    sftpPacket.setId(id);
        return sftpPacket;
    }

    public SshFxpSetstat(String path, SftpFileAttributes attrs) {
        super(TYPE);
        Assertions.checkNotNull(path);
        Assertions.checkNotNull(attrs);

        this.path = path;
        this.attrs = attrs;
	}

	public String getPath() {
		return path;
	}

	public SftpFileAttributes getAttrs() {
		return attrs;
	}

    @Override
    public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        super.writeTo(outputStream, charsetName);
        SshString.writeValue(path, charsetName, outputStream);
        // The attribute block writes itself with the same charset name used for the path.
        attrs.writeTo(outputStream, charsetName);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Assertions.checkNotNull(dispatcher);
        return dispatcher.onSshFxpSetstat(this);
    }

    @Override
    public String toString() {
		// The labels are appended in the order 0, 2, 1, so label 2 precedes the path and label 1
		// precedes the attributes, whose text comes from their own toString.
		StringBuffer result = new StringBuffer();
		result.append(LABELS[0]);
		result.append(LABELS[2]).append(path);
		result.append(LABELS[1]).append(attrs);

    	return result.toString();
	}
}
