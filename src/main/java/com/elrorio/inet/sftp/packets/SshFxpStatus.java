/*
 * Models a status reply that carries an integer code after the request id. readFrom reads the id,
 * then the code, and builds the packet through a private constructor that sets the id. writeTo
 * writes the header and then the code as a uint32. This class does not implement Dispatchable and
 * has no accept method, unlike the request types alongside it.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatus extends SftpPacket {
	public static final int TYPE = 101;
	/**
	 * The field is protected, so subclasses can read the code directly as well as through getCode.
	 */
	protected final int code;
	private static final String[] LABELS;

	static {
		String[] labels = new String[2];
		labels[0] = decode("");
		labels[1] = decode("");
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
					key = 126;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 124;
					break;
				default:
					key = 78;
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
        // The code is read as a Java int through readIntFrom, while the id is read as a long.
        int code = SshUint32.readIntFrom(inputStream);
        return new SshFxpStatus(id, code);
    }

	private SshFxpStatus(long id, int code) {
        this(code);
        setId(id);
    }

    /**
     * No range check is done on the code, so any int value is accepted.
     */
    public SshFxpStatus(int code) {
		super(TYPE);
        this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        super.writeTo(outputStream, charsetName);
        // The code comes after the superclass header, which is the order readFrom expects.
        SshUint32.writeIntTo(code, outputStream);
    }

    @Override
    public String toString() {
		StringBuffer result = new StringBuffer();

		// Label 1 is appended before label 0, and the code's decimal form follows label 0.
		result.append(LABELS[1]);
		result.append(LABELS[0]).append(code);

		return result.toString();
	}
}
