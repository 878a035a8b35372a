/*
 * Wraps the download target so every byte written is counted by the shared Progress counter in
 * download mode, with a final flush on close.
 */
package com.elrorio.filetransfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts what a download writes after decompression and raises a progress event each threshold.
 */
class ProgressOutputStream extends FilterOutputStream {

    private final ProgressInputStream.Progress progress;

    ProgressOutputStream(AftpFileTransfer transfer, OutputStream output, String filename, String directory,
                         String path, long offset, long size, int threshold) {
        super(output);
        // Mode 1 marks download; counting starts at offset so a resumed download reports its place
        // in the whole file.
        progress = new ProgressInputStream.Progress(transfer, filename, directory, path, 1, offset, size, threshold);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        progress.add(1);
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
        // Writes straight to out instead of calling super. FilterOutputStream would pass the bytes
        // one at a time through write(int), which would count each of them a second time.
        out.write(buffer, off, len);
        progress.add(len);
    }

    @Override
    public void close() throws IOException {
        // Flushes any pending count as a last event before the underlying stream closes.
        progress.add(0);
        super.close();
    }
}
