package com.elrorio.io.crypto;

import com.elrorio.inet.base.impl.config.Options;
import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileOutputStream extends OutputStream {
	// Constants
	/**
	 * Mode by which to open underlying {@link RandomAccessFile}.
	 */
	private static final String accessMode = decode("");

	// Field
	/**
	 * The {@link RandomAccessFileOutputStream} underlying {@link RandomAccessFile}
	 * instance.
	 */
	protected final RandomAccessFile file;

	// Construction
	/**
	 * Creates a new RandomAccessFileOutputStream for the specified path {@code name},
	 * starting at the specified {@code length}.
	 * <p>
	 * Equivalent to
	 *
	 * <pre>this(new File(name), length)</pre>
	 * @param name   name of underlying file.
	 * @param length position at which writing starts.
	 * @throws IOException if the file cannot be opened, positioned or resized.
	 */
	public RandomAccessFileOutputStream(String name, long length) throws IOException {
		this(new File(name), length);
	}

	/**
	 * Creates a new RandomAccessFileOutputStream encapsulating the specified {@code file}.
	 * <p>
	 * The file is positioned at {@code length} and truncated or extended to that
	 * length, so that writing continues from there.
	 * @param file   the file to encapsulate.
	 * @param length position at which writing starts.
	 * @throws IOException if the file cannot be opened, positioned or resized.
	 */
	public RandomAccessFileOutputStream(File file, long length) throws IOException {
		super();
		boolean flag = ReadWriteQueue.enabled;
		Assertions.notNull(file);
		this.file = new RandomAccessFile(file, "rw");
		try {
			this.file.seek(length);
			this.file.setLength(length);
		} catch (IOException e) {
			close();
			throw e;
		}
		if (Options.enabled) {
			ReadWriteQueue.enabled = !flag;
		}
	}

	// OutputStream Overrides
	/**
	 * Closes the underlying {@link #file} quietly.
	 */
	@Override
	public void close() {
		IoUtils.closeQuietly(file);
	}

	/**
	 * Writes a single byte.
	 * @param b the byte to write.
	 * @throws IOException if a write error occurs.
	 */
	@Override
	public void write(int b) throws IOException {
		file.write(b);
	}

	/**
	 * Writes {@code len}
	 * bytes from the supplied buffer, starting at array index {@code off}.
	 * @param buffer the buffer containing bytes to write.
	 * @param off    location (position) within {@code buffer}
	 *               from which byte writes begin.
	 * @param len    the number of bytes to write.
	 * @throws IOException if a write error occurs.
	 */
	@Override
	public void write(byte[] buffer, int off, int len) throws IOException {
		file.write(buffer, off, len);
	}

	/**
	 * Decodes a masked string constant.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 38;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 31;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
