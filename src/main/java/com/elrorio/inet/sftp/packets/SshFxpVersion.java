/*
 * Models the version reply, which holds a version number and a map of named extensions with raw
 * byte values. readFrom reads the version and then name and value pairs until the stream reports
 * no more available bytes. writeTo writes the type byte itself rather than calling the superclass,
 * so no id is written, just as readFrom reads none. The map is copied in at construction and
 * exposed only as a read-only view.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SshFxpVersion extends SftpPacket {
	public static final int TYPE = 2;
    /**
     * This map belongs to the packet; the constructor copies entries into it, so later changes to
     * the caller's map do not reach it, although the byte arrays themselves are shared.
     */
    private final Map<String, byte[]> extensions = new HashMap<String, byte[]>();
	private final int version;
	private static final String[] LABELS;

	static {
		String[] labels = new String[4];
		labels[0] = decode("");
		labels[1] = decode("");
		labels[2] = decode("");
		labels[3] = decode("");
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
					key = 69;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 100;
					break;
				case 3:
					key = 54;
					break;
				default:
					key = 55;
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
		int version = SshUint32.readIntFrom(inputStream);
        Map<String, byte[]> exts = new HashMap<String, byte[]>();
        // Parsing stops on the stream's available count, so the pairs must be the last bytes of
        // this packet.
        while (inputStream.available() > 0) {
            String key = SshString.readValue(inputStream, charsetName);
            byte[] value = SshString.readValue(inputStream);
            // A repeated extension name overwrites the earlier value, so only the last pair with
            // that name is kept.
            exts.put(key, value);
        }
        return new SshFxpVersion(version, exts);
    }

    public SshFxpVersion(int version, Map<String, byte[]> exts) {
		super(TYPE);
        Assertions.checkNotNull(exts);
        this.version = version;
        this.extensions.putAll(exts);
	}

	public int getVersion() {
		return version;
	}

    public Map<String, byte[]> getExtensions() {
        // Callers get a view that rejects modification, yet it reflects the same entries and byte
        // arrays the packet holds.
        return Collections.unmodifiableMap(extensions);
	}

    @Override
    public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        Assertions.checkNotNull(outputStream);
        // The type byte and the version are written directly here, with no request id between
        // them, matching what readFrom reads back.
        SshByte.writeIntTo(type, outputStream);
        SshUint32.writeIntTo(version, outputStream);

        // HashMap iteration order is unspecified, so extensions may be written in a different
        // order from the one in which they were read.
        for (Map.Entry<String, byte[]> entry : extensions.entrySet()) {
            SshString.writeValue(entry.getKey(), charsetName, outputStream);
            byte[] value = entry.getValue();
            SshString.writeValue(value, outputStream);
        }
    }

    @Override
    public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LABELS[3]);
		buffer.append(LABELS[1]).append(version);

		for (Map.Entry<String, byte[]> entry : extensions.entrySet()) {
			buffer.append(LABELS[0]).append(entry.getKey()).append(LABELS[2]);
            byte[] value = entry.getValue();
			// Bytes print as signed decimals separated by single spaces, so the value {1, -2}
			// becomes "1 -2"; an empty value prints nothing.
			for (int i = 0; i < value.length; ++i) {
				buffer.append(value[i]);

				if (i < value.length - 1) {
					buffer.append(' ');
				}
			}

		}
		return buffer.toString();
	}
}
