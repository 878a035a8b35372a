/*
 * Wraps an open SFTP file handle as a random-access file. The public constructor opens the remote
 * path through the file's SftpClient and keeps the handle the server returns. Each read or write
 * sends the current file pointer as the offset, then moves the pointer on by the bytes
 * transferred. The pointer is kept only on this side, so setFilePointer just changes the offset
 * for the next request. After close, handle is null: reads and writes throw IOException, and a
 * second close does nothing.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.filesystem.AccessMode;
import com.elrorio.inet.filesystem.RandomAccessOptions;
import com.elrorio.inet.filesystem.RemoteRandomAccessFile;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.util.Assertions;

import java.io.IOException;

public class SftpRandomAccessFile implements RemoteRandomAccessFile {

	protected final SftpClient client;

	protected byte[] handle;
	protected long filePointer;
	protected RemoteFile file;

	/**
	 * Static so it can run inside the this(...) call before the instance exists; the open request
	 * carries an attribute record with no presence flags set.
	 */
	private static byte[] openHandle(SftpFile rf, AccessMode mode, RandomAccessOptions access) throws SftpException {
		Assertions.notNull(rf);
		Assertions.notNull(mode);
		Assertions.notNull(access);
		// A file from any other file system fails this cast with ClassCastException.
		SftpClient client = (SftpClient) rf.getFileSystem();
		String path = rf.getPath();
		return client.open(path, mode, access, new SftpFileAttributes());
	}

	public SftpRandomAccessFile(SftpFile rf, AccessMode mode, RandomAccessOptions access) throws SftpException {
		this(openHandle(rf, mode, access), (SftpClient) rf.getFileSystem());
		// Only this constructor sets file, so an instance built with the protected constructor
		// returns null from getFile.
		file = rf;
	}

	protected SftpRandomAccessFile(byte[] handle, SftpClient client) {
		this.handle = null;
		this.filePointer = 0L;
		this.file = null;
		Assertions.notNull(handle);
		Assertions.notNull(client);
		this.handle = handle;
		this.client = client;
	}

	/**
	 * Synchronized with read and write, so a close cannot slip between a request and its pointer
	 * update.
	 */
	public synchronized void close() throws IOException {
		if (handle == null)
			return;
		try {
			client.close(handle);
		} catch (SftpException ex) {
			throw new IOException(ex.getMessage());
		}
		// The handle is cleared only after the server accepted the close; if the close fails, the
		// handle is kept and close can be called again.
		handle = null;
	}

	public synchronized long getFilePointer() {
		return filePointer;
	}

	public synchronized void setFilePointer(long pos) {
		// Negative positions are rejected, but positions past the end of the file are accepted.
		Assertions.notLessThan(pos, 0L, "" + pos);
		filePointer = pos;
	}

	public synchronized int read() throws IOException {
		byte buf[] = new byte[1];
		int n = read(buf);
		// Masking turns the signed byte into 0..255, so a byte 0xFF returns 255 instead of -1,
		// which would look like end of file.
		if (n > 0)
			n = buf[0] & 0xff;
		return n;
	}

	public synchronized int read(byte buf[]) throws IOException {
		return read(buf, 0, buf.length);
	}

	public synchronized int read(byte buf[], int off, int len) throws IOException {
		ensureNotClosed();
		try {
			// The server may return fewer than len bytes; null is taken as end of file.
			byte[] data = client.read(handle, filePointer, len);
			if (data == null)
				return -1;
			// Copies at most len bytes even if the server sent more, so the caller's array is
			// never overrun past off+len.
			int n = len > data.length ? data.length : len;
			System.arraycopy(data, 0, buf, off, n);
			filePointer += n;
			return n;
		} catch (SftpException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	public synchronized void write(int ch) throws IOException {
		byte buf[] = new byte[1];
		buf[0] = (byte) (ch & 0xff);
		write(buf);
	}

	public synchronized void write(byte buf[]) throws IOException {
		write(buf, 0, buf.length);
	}

	public synchronized void write(byte buf[], int off, int len) throws IOException {
		ensureNotClosed();
		// Copies the caller's range into its own array so the client gets exactly len bytes
		// starting at index 0.
		byte[] data = new byte[len];
		System.arraycopy(buf, off, data, 0, data.length);
		try {
			client.write(handle, filePointer, data);
			// The pointer moves only after the write succeeded, so a failed write leaves the
			// offset unchanged.
			filePointer += len;
		} catch (SftpException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	public RemoteFile getFile() {
		return file;
	}

	protected void ensureNotClosed() throws IOException {
		if (handle == null)
			throw new IOException("");
	}

}
