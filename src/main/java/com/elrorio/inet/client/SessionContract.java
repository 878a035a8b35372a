/*
 * Declares what a transfer session offers: opening and closing, file queries and changes, and
 * transfers. A transfer either pushes data between the caller's streams or hands a stream back to
 * the caller. Each transfer takes a byte offset to start from and a compression switch. The
 * push-style calls also take a progress listener.
 */
package com.elrorio.inet.client;

import com.elrorio.inet.client.protocol.messages.FileAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A session of the accelerated transfer protocol, as AftpFileTransfer uses it; spoken in
 * version 3 by {@link TransferSession} and in version 2 by {@link ProtocolClient}.
 */
public interface SessionContract {

    void open() throws IOException;

    void close();

    boolean isClosed();

    FileAttributes getAttributes(String path) throws IOException;

    List<FileAttributes> list(String path) throws IOException;

    byte[] getChecksum(String path) throws IOException;

    void setModificationTime(String path, long time) throws IOException;

    void rename(String from, String to) throws IOException;

    void makeDirectory(String path) throws IOException;

    void delete(String path, boolean recursive) throws IOException;

    String uniqueFilename(String folder, String name) throws IOException;

    /**
     * Pushes the remote file's bytes from offset into output and reports progress to the listener.
     * ProgressListener.NONE serves when no progress is wanted.
     */
    void download(String path, long offset, OutputStream output, boolean compress, ProgressListener listener)
            throws IOException;

    void upload(InputStream input, String path, long offset, boolean compress, ProgressListener listener)
            throws IOException;

    InputStream openInputStream(String path, long offset, boolean compress) throws IOException;

    OutputStream openOutputStream(String path, long offset, boolean compress) throws IOException;

    void interrupt();
}
